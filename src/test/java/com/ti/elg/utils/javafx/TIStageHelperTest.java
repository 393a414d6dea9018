/*
 * JUnit tests that drive TIStageHelper on real JavaFX windows. The FX runtime starts once, and
 * implicit exit is off so that hiding every window after each test does not shut it down.
 * closeWindows hides all windows so that each test counts only its own. Test bodies run on the FX
 * thread through onFx, which carries assertion failures back to the JUnit thread through a future.
 * asOs overrides os.name for one action so that platform branches can run on any host.
 */
package com.ti.elg.utils.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.glass.events.WindowEvent;
import com.sun.javafx.stage.StageHelper;
import com.sun.javafx.tk.quantum.WindowStage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs each TIStageHelper job on real stages; needs a display (xvfb-run).
 */
class TIStageHelperTest
{
	@BeforeAll
	static void startJavaFX()
	{
		Platform.startup(() -> {});
		// Off so the runtime survives closeWindows hiding the last open window between tests.
		Platform.setImplicitExit(false);
	}

	@AfterEach
	void closeWindows() throws Exception
	{
		onFx(() -> {
			// Copied first, because hiding a window removes it from the live Window.getWindows
			// list, which would disturb iteration over it.
			new ArrayList<>(Window.getWindows()).forEach(Window::hide);
			return null;
		});
	}

	/** Runs the action on the FX thread after what is already queued, and returns its result. */
	private static <T> T onFx(Callable<T> action) throws Exception
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try
			{
				result.complete(action.call());
			}
			catch (Throwable e)
			{
				// Catching Throwable also covers AssertionError, so a failed assertion on the FX
				// thread surfaces from get() as an ExecutionException instead of being lost.
				result.completeExceptionally(e);
			}
		});
		// Blocks until the action has run; runLater runs tasks in the order they were posted, so
		// anything queued earlier has finished too.
		return result.get();
	}

	/** Runs the action with os.name set to the given name. */
	private static void asOs(String osName, Runnable action)
	{
		String realName = System.getProperty("os.name");
		System.setProperty("os.name", osName);
		try
		{
			action.run();
		}
		finally
		{
			// Restored in finally, so a failing action cannot leave the fake name in place for
			// later tests.
			System.setProperty("os.name", realName);
		}
	}

	private static Stage shownStage(Group root)
	{
		Stage stage = new Stage();
		stage.setScene(new Scene(root, 200, 100));
		stage.show();
		return stage;
	}

	@Test
	void getStagesListsStagesAlone() throws Exception
	{
		onFx(() -> {
			Stage first = shownStage(new Group());
			Stage second = shownStage(new Group());
			Popup popup = new Popup();
			popup.getContent().add(new Rectangle(20, 20));
			popup.show(first);
			// Three windows (two stages plus the popup), so getStages must drop the popup and keep
			// the stages in the order they were shown.
			assertEquals(3, Window.getWindows().size());
			assertEquals(List.of(first, second), TIStageHelper.getStages());
			return null;
		});
	}

	@Test
	void adjustSizeWithinBoundsCutsToScreenOnWindowsOnly() throws Exception
	{
		onFx(() -> {
			Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
			Stage large = new Stage();
			large.setWidth(bounds.getWidth() + 100);
			large.setHeight(bounds.getHeight() + 100);
			TIStageHelper.adjustSizeWithinBounds(large);
			// Without the override, nothing changes, so this line expects a host whose os.name is
			// not Windows.
			assertEquals(bounds.getWidth() + 100, large.getWidth());

			asOs("Windows 10", () -> TIStageHelper.adjustSizeWithinBounds(large));
			assertEquals(bounds.getWidth(), large.getWidth());
			assertEquals(bounds.getHeight(), large.getHeight());

			Stage small = new Stage();
			small.setWidth(100);
			small.setHeight(50);
			// A stage already inside the bounds keeps its 100 by 50 size: only values above the
			// screen's visual width and height are lowered.
			asOs("Windows 10", () -> TIStageHelper.adjustSizeWithinBounds(small));
			assertEquals(100, small.getWidth());
			assertEquals(50, small.getHeight());
			return null;
		});
	}

	@Test
	void mouseFilterBlocksClicksWhileIconified() throws Exception
	{
		onFx(() -> {
			Rectangle node = new Rectangle(50, 50);
			int[] clicks = { 0 };
			node.setOnMouseClicked(e -> clicks[0]++);
			// A synthetic primary click at (10,10) fired straight at the node, so it travels the
			// node's dispatch chain up through its scene and stage.
			Runnable click = () -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10,
					MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
			Stage stage = shownStage(new Group(node));

			TIStageHelper.addFilterMouseEvents(stage);
			click.run();
			assertEquals(1, clicks[0]);
			stage.setIconified(true);
			click.run();
			// While the stage is iconified the count stays at 1, because the click never reaches
			// the node's handler.
			assertEquals(1, clicks[0]);
			TIStageHelper.removeFilterMouseEvents(stage);
			click.run();
			// After the filter is removed, clicks count again, taking the total to 2.
			assertEquals(2, clicks[0]);
			return null;
		});
	}

	@Test
	void hideThenShowStageKeepsStageShowing() throws Exception
	{
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(logged, new SimpleFormatter());
		// Captures records on the root logger so the test can read what TIStageHelper logged.
		Logger.getLogger("").addHandler(handler);
		try
		{
			Stage stage = onFx(() -> {
				Stage shown = shownStage(new Group());
				TIStageHelper.hideThenShowStage(shown);
				return shown;
			});
			// A second FX batch, so work left queued by the first has run; the peer's native
			// window must be visible, not just the isShowing flag.
			onFx(() -> {
				assertTrue(stage.isShowing());
				assertTrue(((WindowStage) StageHelper.getPeer(stage)).getPlatformWindow().isVisible());
				handler.flush();
				// An empty buffer means the shown stage went through without any record being
				// logged.
				assertEquals("", logged.toString());

				Stage neverShown = new Stage();
				TIStageHelper.hideThenShowStage(neverShown);
				assertFalse(neverShown.isShowing());
				handler.flush();
				assertTrue(logged.toString().contains("SEVERE: Failed to hide and Show. No peer for the given Stage."));
				return null;
			});
		}
		finally
		{
			// Removed in finally so later tests do not keep writing into this buffer.
			Logger.getLogger("").removeHandler(handler);
		}
	}

	@Test
	void swappedHandlerFollowsUnfocusedMaximizeWithMinimize() throws Exception
	{
		// The stage shown last takes the focus once the FX queue runs on.
		Stage[] stages = onFx(() -> new Stage[] { shownStage(new Group()), shownStage(new Group()),
				shownStage(new Group()) });
		onFx(() -> {
			Stage swapped = stages[0];
			Stage plain = stages[1];
			// Only the first stage gets the swapped handler, under a macOS os.name; the second
			// stays as the control.
			asOs("Mac OS X", () -> TIStageHelper.swapWindowEventHandler(swapped));
			for (Stage stage : List.of(swapped, plain))
			{
				com.sun.glass.ui.Window window = ((WindowStage) StageHelper.getPeer(stage)).getPlatformWindow();
				assertFalse(window.isFocused());
				// Feeds a glass MAXIMIZE event straight to the window's current handler, as the
				// native layer would.
				window.getEventHandler().handleWindowEvent(window, System.nanoTime(), WindowEvent.MAXIMIZE);
			}
			// After an unfocused maximize, the swapped stage ends up both maximized and iconified,
			// while the plain stage is only maximized.
			assertTrue(swapped.isMaximized());
			assertTrue(swapped.isIconified());
			assertTrue(plain.isMaximized());
			assertFalse(plain.isIconified());
			return null;
		});
	}
}
