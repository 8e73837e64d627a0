// Stand-in of FML's IConfigSpec: a config layout that can take a loaded file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public interface IConfigSpec {
    /** Fills missing or invalid entries with defaults, writes comments, saves, and starts serving values. */
    void acceptConfig(CommentedFileConfig config);
}
