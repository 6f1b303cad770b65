/*
 * Stand-in for the game client, which is not part of this project and cannot be had here. It is
 * only what the launcher's start command needs: an agent entry (premain) so that
 * -javaagent:outputs/local-server/local-game.jar loads, and a main that prints what the launcher
 * handed it and exits. stubs/make-game.sh builds it into a game folder.
 */
package localgame;

public final class PlayerClient {
    private PlayerClient() {
    }

    public static void premain(String arguments) {
        System.out.println("Game stand-in agent loaded.");
    }

    public static void main(String[] args) {
        System.out.println("Game stand-in started in " + (args.length > 0 ? args[0] : "(no release folder)"));
        for (String name : new String[] {"local.launcherRoot", "local.launcherRelease", "local.launcherPreferences"}) {
            System.out.println(name + "=" + System.getProperty(name));
        }
    }
}
