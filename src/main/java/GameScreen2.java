/**
 * A BaseCanvas with default score hooks that calls onLeave() whenever hideNotify arrives while
 * running, even if the base keeps it running.
 */
public class GameScreen2 extends BaseCanvas {
  public void setBestScore(int score) {}

  public String formatValue(int value) {
	return String.valueOf(value);
  }

  public boolean isSkippable() {
	return true;
  }

  public void hideNotify() {
	boolean wasRunning = this.started && !this.isStopped();
	super.hideNotify();
	if (wasRunning) {
	  this.onLeave();
	}
  }
}
