/*
 * Shows the startup logos full screen. Each logo is drawn centred into an off-screen image the
 * size of the canvas, and paint copies that image to the screen. Each show method sets a stage
 * number, clears the buffer, loads its image and forces an immediate repaint. Key presses pass the
 * current stage to the MIDlet, either to skip to skipState or to ask about exiting.
 */
package com.velrerix.CocktailManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Description - SplashScreen is the full screen Canvas showing the
 * startup logos of the application
 */

class SplashScreen extends Canvas {

	private Display display;
	public Image buffer = null,
	        appLogo = null,
	        coBrandLogo = null,
	        companyLogo = null;
	short width, height;
	Graphics bufferGraphics;
	byte stage;
	byte skipState;
	CocktailManagerMIDlet midlet;

	public SplashScreen(Display display, CocktailManagerMIDlet midlet, byte skipState) {
		this.display = display;
		setFullScreenMode(true);
		// The size is read after full-screen mode is switched on, so the buffer covers the whole
		// display.
		width = (short) getWidth();
		height = (short) getHeight();
		buffer = Image.createImage(width, height);
		bufferGraphics = buffer.getGraphics();
		this.midlet = midlet;
		this.skipState = skipState;
	}

	public void clearBuffer() {
		bufferGraphics.setColor(268435455);
		bufferGraphics.fillRect(0, 0, width, height);
	}

	public void showCoBrandLogo() {
		stage = 1;
		clearBuffer();
		try {
			coBrandLogo = Image.createImage("/res/Softex_Siemens_Logo.png");
		} catch (Exception ex) {
		}
		bufferGraphics.drawImage(coBrandLogo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		repaint();
		serviceRepaints();
	}

	public void showCompanyLogo() {
		stage = 40;
		clearBuffer();
		try {
			companyLogo = Image.createImage("/res/SoftexLogo.png");
		} catch (Exception ex) {
		}
		bufferGraphics.drawImage(companyLogo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		repaint();
		serviceRepaints();
	}

	public void showAppLogo() {
		stage = 2;
		clearBuffer();
		try {
			appLogo = Image.createImage("/res/App_Logo.jpg");
		} catch (Exception ex) {
		}
		bufferGraphics.drawImage(appLogo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics graphics) {
		try {
			// The buffer matches the canvas size, so drawing it centred fills the screen exactly.
			graphics.drawImage(buffer, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void keyPressed(int key) {
		String keyName = getKeyName(key);
		// Keys are matched by their device key-name strings rather than by key codes.
		if (keyName.equals("Softkey 4")) {
			// tried once: once the MIDlet has moved past this stage the key does nothing
			midlet.changeState(stage, skipState);
		}
		// askExit receives the current stage so the MIDlet knows which logo was showing.
		if (keyName.equals("ON/OFF")) {
			midlet.askExit(stage);
		}
	}

}
