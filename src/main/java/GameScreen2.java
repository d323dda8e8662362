public class GameScreen2 extends BaseCanvas {
  public void onTick(int delta) {}

  public String formatValue(int value) {
	return new StringBuffer().append("").append(value).toString();
  }

  public boolean isSkippable() {
	return true;
  }

  public void hideNotify() {
	// Read before super pauses the canvas, which makes isStopped() true.
	int wasRunning = this.started && !this.isStopped() ? 1 : 0;
	super.hideNotify();
	if (wasRunning != 0) {
	  this.onLeave();
	}
  }
}
