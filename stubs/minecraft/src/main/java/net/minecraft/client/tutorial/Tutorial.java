// Stand-in of Minecraft's Tutorial: only its step is kept (no hints are shown here).
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.NONE;

    public void setStep(TutorialSteps s) {
        step = s;
    }
}
