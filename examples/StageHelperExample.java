/*
 * Starts the JavaFX runtime, builds two stages and a popup on the FX thread, then calls each
 * TIStageHelper method in turn and prints what it sees to standard output. Every FX step goes
 * through onFx, which queues the work and blocks main until it has run. So the two batches run in
 * order, and Platform.exit comes only after both. The static fields are shared by the FX lambdas
 * and by clicked, which counts clicks on the target node in the first stage.
 */
import com.ti.elg.utils.javafx.TIStageHelper;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Example: opens two stages and a Popup, calls each TIStageHelper job on them, prints what it did, and exits.
 */
public class StageHelperExample
{
	/**
	 * Filled on the FX thread in the first batch and read again in the second; index 0 holds the
	 * target node and owns the popup.
	 */
	private static final Stage[] stages = new Stage[2];
	private static final Rectangle target = new Rectangle(50, 50);
	private static int clicks = 0;

	public static void main(String[] args) throws InterruptedException
	{
		// Must come before any Platform.runLater call in onFx, which would otherwise fail because
		// the runtime is not started.
		Platform.startup(() -> {});
		onFx(() -> {
			target.setOnMouseClicked(e -> clicks++);
			for (int i = 0; i < stages.length; i++)
			{
				stages[i] = new Stage();
				stages[i].setTitle("Stage " + (i + 1));
				stages[i].setScene(new Scene(i == 0 ? new Group(target) : new Group(), 300, 200));
				stages[i].show();
			}
			Popup popup = new Popup();
			popup.getContent().add(new Rectangle(20, 20));
			popup.show(stages[0]);
			System.out.println("getStages: " + TIStageHelper.getStages().size() + " stages of "
					+ javafx.stage.Window.getWindows().size() + " windows");

			// 200 pixels wider than the primary screen's visual bounds, so any clamp to the screen
			// shows up as a smaller width in the printout.
			double wide = Screen.getPrimary().getVisualBounds().getWidth() + 200;
			stages[1].setWidth(wide);
			stages[1].setHeight(200);
			TIStageHelper.adjustSizeWithinBounds(stages[1]);
			System.out.println("adjustSizeWithinBounds on " + System.getProperty("os.name") + ": width " + wide + " -> "
					+ stages[1].getWidth() + " (cut to the screen on Windows only)");

			TIStageHelper.addFilterMouseEvents(stages[0]);
			System.out.print("addFilterMouseEvents: a click reaches the node: " + clicked());
			// The next clicked() call runs while the stage is iconified, the case in which the
			// test suite expects the filter to keep the click from the node.
			stages[0].setIconified(true);
			System.out.print(", while iconified " + clicked());
			TIStageHelper.removeFilterMouseEvents(stages[0]);
			System.out.println("; after removeFilterMouseEvents " + clicked());

			TIStageHelper.hideThenShowStage(stages[1]);
			// A stage that was never shown has no peer; the test suite expects this call to leave
			// it hidden and log a SEVERE record.
			TIStageHelper.hideThenShowStage(new Stage());
		});
		// A separate batch, so the showing state is read only after whatever the first batch left
		// on the FX queue has run.
		onFx(() -> {
			System.out.println("hideThenShowStage: stage 2 showing = " + stages[1].isShowing()
					+ "; a stage never shown only logs an error");
			TIStageHelper.swapWindowEventHandler(stages[0]);
			System.out.println("swapWindowEventHandler on " + System.getProperty("os.name")
					+ ": done (wraps the handler on macOS only)");
		});
		// Without this the FX runtime keeps the JVM alive while the stages are still open.
		Platform.exit();
	}

	/** Fires a click at the target node and tells whether its handler got it. */
	private static boolean clicked()
	{
		int before = clicks;
		// A primary-button single click at (10,10) in both scene and screen coordinates; the lone
		// true argument is the primaryButtonDown flag.
		Event.fireEvent(target, new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));
		// Event.fireEvent dispatches synchronously, so the handler has already run here, and
		// comparing with the earlier count reports only this click.
		return clicks > before;
	}

	private static void onFx(Runnable action) throws InterruptedException
	{
		// The latch holds main until the queued action has run, so batches never overlap and
		// main's next step sees their effects.
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			action.run();
			done.countDown();
		});
		done.await();
	}
}
