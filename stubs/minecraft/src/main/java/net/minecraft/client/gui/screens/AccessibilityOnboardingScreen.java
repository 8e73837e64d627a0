// Stand-in of Minecraft's AccessibilityOnboardingScreen: the first-start accessibility screen (this game never shows it).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.translatable("accessibility.onboarding.screen.title"));
    }
}
