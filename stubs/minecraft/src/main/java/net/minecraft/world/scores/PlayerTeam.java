// Stand-in of Minecraft's PlayerTeam.
package net.minecraft.world.scores;

public class PlayerTeam {
    private final String name;

    /**
     * Takes only a name, where Minecraft's constructor also takes the Scoreboard.
     */
    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
