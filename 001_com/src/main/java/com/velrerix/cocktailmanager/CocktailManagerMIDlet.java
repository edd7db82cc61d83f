/*
 * MIDlet entry point. startApp builds the AppController once and, when resuming after a pause,
 * restores the saved screen, restarts both players and re-enables music if it was playing.
 * pauseApp records whether the theme was playing, stops it and marks the controller paused.
 * destroyApp moves the controller to shutdown state -99, waits for its thread, then closes the
 * handler, the loader connection and the Bluetooth session.
 */
package com.velrerix.cocktailmanager;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CocktailManagerMIDlet extends MIDlet {
	private AppController controller;
	/**
	 * Set by pauseApp to whether the theme was playing; read and cleared by the next startApp.
	 */
	public static boolean resumeRequested;

	public CocktailManagerMIDlet() {
	}

	public final void startApp() {
		try {
			if (this.controller == null) {
				this.controller = new AppController(this);
			}
			// Player start failures are ignored so that resuming still completes.
			if (AppController.isPaused()) {
				Display.getDisplay(this).setCurrent(AppController.getDisplay().getCurrent());
				if (this.controller.player != null) {
					try {
						this.controller.player.start();
					} catch (Exception ex) {
					}
				}
				if (AppController.mainCanvas.player != null) {
					try {
						AppController.mainCanvas.player.start();
					} catch (Exception ex2) {
					}
				}
			}
			AppController.setPaused(false);
			// Music is turned back on only if it was playing when paused and the app is in one of
			// the listed states.
			if (CocktailManagerMIDlet.resumeRequested && (AppController.state == 2 || AppController.state == 3
					|| AppController.state == 4 || AppController.state == 5 || AppController.state == 6
					|| AppController.state == 7 || AppController.state == 14 || AppController.state == 15
					|| AppController.state == 16 || AppController.state == 17 || AppController.state == 18)) {
				this.controller.setMusicEnabled(true);
			}
			CocktailManagerMIDlet.resumeRequested = false;
		} catch (Exception e) {
			final Alert alert = new Alert(null);
			new Command("OK", Command.OK, 1);
			alert.setTitle("Error");
			alert.setString("Application could not be loaded");
			Display.getDisplay(this).setCurrent(alert);
			this.quit();
		}
	}

	public final void pauseApp() {
		if (this.controller != null) {
			CocktailManagerMIDlet.resumeRequested = this.controller.isThemePlaying();
			this.controller.stopTheme();
			AppController.setPaused(true);
		}
		if (this.controller.player != null) {
			try {
				this.controller.player.stop();
			} catch (Exception ex) {
			}
		}
		if (AppController.mainCanvas.player != null) {
			try {
				AppController.mainCanvas.player.stop();
			} catch (Exception ex2) {
			}
		}
	}

	public final void destroyApp(final boolean b) {
		try {
			if (this.controller != null) {
				AppController.setPaused(false);
				// Shutdown state -99 is set before the join; the input handlers ignore commands at
				// -99 or below.
				AppController.tryChangeState((short) (-99), AppController.state);
				// The state loop quits from its own thread too (states 9 and 21): it does not wait for itself.
				if (this.controller.thread != null && this.controller.thread != Thread.currentThread()) {
					this.controller.thread.join();
				}
				this.controller.closeHandler(false);
				if (AppController.loader != null && AppController.loader.connection != null) {
					AppController.loader.connection.close();
				}
				if (AppController.btSession != null) {
					this.controller.closeBtSession();
				}
				this.controller = null;
				System.out.println("Exiting");
			}
		} catch (Exception ex) {
		}
	}

	public final void quit() {
		// destroyApp runs first, so resources are released before the platform is told the MIDlet
		// has ended.
		this.destroyApp(false);
		this.notifyDestroyed();
	}
}
