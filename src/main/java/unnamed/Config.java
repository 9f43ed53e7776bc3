package unnamed;

public final class Config {
   // the debug shortcuts (skip a level, deal test patterns) stay off in the game
   public static final boolean DEBUG = false;
}
