package com.ti.elg.utils.javafx;

import com.sun.glass.events.WindowEvent;
import com.sun.javafx.stage.StageHelper;
import com.sun.javafx.stage.StagePeerListener;
import com.sun.javafx.tk.TKStage;
import com.ti.et.utils.logger.TILogger;
import com.ti.et.utils.platformUtils.PlatformManager;

import java.lang.reflect.Field;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * This is a simple helper class. It handles various events sent to screen stages
 * 
 */
public final class TIStageHelper
{
	private static final String LOG_TAG = TIStageHelper.class.getSimpleName();
	/**
	 * One shared handler instance, so removeFilterMouseEvents removes exactly the filter that
	 * addFilterMouseEvents added. While the stage is iconified it consumes every mouse event, so
	 * no mouse input reaches the scene.
	 */
	private static final EventHandler<MouseEvent> mouseFilter = event -> {
		if (event.getSource() instanceof Stage)
		{
			Stage stage = (Stage) event.getSource();
			if (stage.isIconified())
			{
				event.consume();
			}
		}
	};

	/**
	 * This method returns a list of stages in existence. It is similar to javafx.stage.Window.getWindows, but stage
	 * list only looks for stages instead of all windows.
	 *
	 * @return List of opened stages.
	 */
	public static ObservableList<Stage> getStages()
	{
		// Builds a new list each call. Later changes to the open windows do not show up in it, and
		// editing it does not affect Window.getWindows().
		return Window.getWindows().stream()
				// Only care about stages
				.filter(a -> a instanceof Stage)
				// Cast to Stage
				.map(a -> (Stage) a)
				// Collect stages in one list
				.collect(Collectors.toCollection(FXCollections::observableArrayList));
	}

	/**
	 * Call this method when you are sizing a new stage and it needs to ensure the stage correct for the monitor before
	 * it is shown.
	 * 
	 * @param stage The stage being adjusted.
	 */
	public static void adjustSizeWithinBounds(Stage stage)
	{
		// Does nothing on other platforms. It only ever shrinks the stage and never enlarges it.
		if (PlatformManager.isWindows())
		{
			// Considering the primary screen, dimension is adjusted
			Screen screen = Screen.getPrimary();
			// Visual bounds leave out areas such as the taskbar, so a stage capped here fits the
			// usable area of the primary screen.
			if (stage.getHeight() > screen.getVisualBounds().getHeight())
			{
				stage.setHeight(screen.getVisualBounds().getHeight());
			}
			if (stage.getWidth() > screen.getVisualBounds().getWidth())
			{
				stage.setWidth(screen.getVisualBounds().getWidth());
			}
			// Centering comes after the resize so the position uses the final size.
			stage.centerOnScreen();
		}
	}

	/**
	 * Adds filter on mouse events. There should be a pair of this method call with removeFilterMouseEvents. This method
	 * adds a mouse event filter to the stage that captures ALL mouse events.
	 * 
	 * @param stage The stage to add mouse filter event handler.
	 */
	public static void addFilterMouseEvents(Stage stage)
	{
		TILogger.logDetail(LOG_TAG, "Adding mouse filter to stage.");
		stage.addEventFilter(MouseEvent.ANY, mouseFilter);
	}

	/**
	 * Removes filter on mouse events. There should be a pair of this method call with addFilterMouseEvents. This
	 * method removes a mouse event filter from the stage.
	 * 
	 * @param stage The stage to remove mouse filter event handler.
	 */
	public static void removeFilterMouseEvents(Stage stage)
	{
		TILogger.logDetail(LOG_TAG, "Removing mouse filter from stage.");
		stage.removeEventFilter(MouseEvent.ANY, mouseFilter);
	}

	/**
	 * Hides and Shows a stage
	 *
	 * @param stage Stage to be Hidden and Shown
	 */
	public static void hideThenShowStage(Stage stage)
	{
		// A stage has a peer only while it is showing. Without one, this only logs.
		if (StageHelper.getPeer(stage) == null)
		{
			TILogger.logError(LOG_TAG, "Failed to hide and Show. No peer for the given Stage.");
		}
		else
		{
			// Runs later on the FX thread, so this method returns before the toggle happens. Both
			// calls share one runnable, so no other queued FX task runs between them.
			Platform.runLater(() -> { // NOSONAR
				StageHelper.getPeer(stage).setVisible(false);
				StageHelper.getPeer(stage).setVisible(true);
			});
		}
	}

	/**
	 * On Mac, wraps the glass window event handler of the stage so that a MAXIMIZE event arriving while the
	 * window is not focused is followed by a MINIMIZE event.
	 *
	 * @param stage The stage for which event handler will be swapped.
	 */
	public static void swapWindowEventHandler(Stage stage)
	{
		if (PlatformManager.isMac())
		{
			try
			{
				// A lookup that fails is caught below and logged, and the stage is left unchanged.
				Field field = stage.getClass().getDeclaredField("STAGE_ACCESSOR"); // NOSONAR
				field.setAccessible(true);
				StagePeerListener.StageAccessor sa = null;
				if (field.get(stage) instanceof StagePeerListener.StageAccessor)
				{
					sa = (StagePeerListener.StageAccessor) field.get(stage);
				}
				if (sa != null)
				{
					TKStage peer = StageHelper.getPeer(stage);
					Field platformField = peer.getClass().getDeclaredField("platformWindow"); // NOSONAR
					platformField.setAccessible(true);
					if (platformField != null)
					{
						if (platformField.get(peer) instanceof com.sun.glass.ui.Window)
						{
							com.sun.glass.ui.Window glassWindow = (com.sun.glass.ui.Window) platformField.get(peer);

							// The original handler still receives every event. The wrapper only
							// adds events. Each call wraps the current handler again, so calling
							// twice adds another layer.
							final com.sun.glass.ui.Window.EventHandler formerEventHandler = glassWindow.getEventHandler();
							glassWindow.setEventHandler(new com.sun.glass.ui.Window.EventHandler()
							{
								private boolean isMinimizing = false;

								@Override
								public void handleWindowEvent(com.sun.glass.ui.Window window, long time, int type)
								{
									// Set only for an unfocused MAXIMIZE. It is cleared once the extra
									// event is sent, so there is one extra event per such MAXIMIZE.
									if ((type == WindowEvent.MAXIMIZE) && !window.isFocused())
									{
										isMinimizing = true;
									}
									// The original event is forwarded first, and the extra event
									// reuses its timestamp.
									formerEventHandler.handleWindowEvent(window, time, type);
									if (isMinimizing)
									{
										// Follows the forwarded event with a MINIMIZE event
										formerEventHandler.handleWindowEvent(window, time, WindowEvent.MINIMIZE);
										isMinimizing = false;
									}
								}
							});
						}
					}
				}
				else
				{
					TILogger.logError(LOG_TAG, "Failed to find StageAccessor");
				}
			}
			// A stage that was never shown has no peer, which ends in a NullPointerException
			catch (SecurityException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException
					| NullPointerException e)
			{
				TILogger.logError(LOG_TAG, e.getMessage(), e);
			}
		}
	}
}
