/*
 * A screen that keeps a stack of scenes and moves between them through a small state machine
 * driven by timers. State 0 follows a scene being entered or resumed, 1 is ready for input, 2 is a
 * pending push of nextScene and 3 is a pending pop. Every setState to a state other than 1 queues
 * a timer; when update finds it expired, onStateChange advances the state, so scene changes take
 * effect one timer later. Keys are turned into flags for the current scene, and the shared
 * menuScene serves as a modal message whose confirm and back keys fire stored events.
 */
package app.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneManager extends GameScreen implements GameListener {
	/**
	 * The shared timers call onStateChange on this screen; the constructor sets it, and
	 * changeScene sets it again.
	 */
	public static SceneManager instance;
	public static Scene currentScene;
	public static Scene nextScene;
	public static boolean busy = false;
	public Image splashImage = null;
	private int backColor = -1;
	public int softKeyMask = 0;
	public int menuHeight = 16;
	public static DialogScene menuScene;
	/**
	 * The top of the stack is currentScene, and the scenes below it stay there for popScene to
	 * resume.
	 */
	private Vector sceneStack;
	private static int confirmEvent;
	public static int backEvent;
	public static Transition boldFont;
	public static Transition plainFont;
	public static FrameSet loadingFont;
	public static FrameSet softKeyLabels;
	public static int state = 0;
	private static Vector activeEffects;
	// Each entry is { event, remaining time }
	private static Vector timers;
	static {
		menuScene = new DialogScene();
		// confirmEvent 1 and backEvent 2 stay in effect until showMessage replaces them.
		confirmEvent = 1;
		backEvent = 2;
		activeEffects = new Vector();
		timers = new Vector();
	}

	public SceneManager() {
		instance = this;
		sceneStack = new Vector();
	}

	public abstract void onReady();

	public abstract void onSceneEntered(Scene scene);

	public abstract void onSceneEvent(Scene scene, SceneEvent event);

	public final void setBackColor(int color) {
		backColor = color;
	}

	/**
	 * The old image is dropped and gc requested before loading, so the previous image can be
	 * collected first. ready is set even when loading fails, and a repaint is asked for only if an
	 * image came back.
	 */
	public final void loadSplash(String resourceName) {
		splashImage = null;
		System.gc();
		splashImage = ImageLoader.loadImage(resourceName);
		ready = true;
		if (splashImage != null) {
			repaintCanvas();
		}

	}

	/**
	 * Makes this the screen whose scenes the timers advance, clears the whole stack, then pushes
	 * the new scene and returns to state 0.
	 */
	public final void changeScene(Scene scene) {
		instance = this;
		sceneStack.setSize(0);
		activeEffects.removeAllElements();
		pruneTimers();
		nextScene = scene;
		// resetState runs before pushScene, so the scene is reset before its onEnter.
		scene.resetState();
		pushScene();
		setState(0);
	}

	public final boolean requestExit() {
		setState(3);
		return true;
	}

	/**
	 * Exits and detaches the current scene, then resumes the one below with onSceneEntered and
	 * onEnter. When none is left, or there was no current scene, onReady is called and false is
	 * returned.
	 */
	public final boolean popScene() {
		keyFlags = 0;
		if (currentScene != null) {
			currentScene.onExit();
			currentScene.manager = null;
			sceneStack.removeElement(currentScene);
			if (sceneStack.size() > 0) {
				currentScene = (Scene) sceneStack.elementAt(sceneStack.size() - 1);
				onSceneEntered(currentScene);
				currentScene.onEnter();
			} else {
				currentScene = null;
			}
		}

		if (currentScene == null) {
			onReady();
		}
		return currentScene != null;
	}

	public final void setNextScene(Scene scene) {
		// Only in state 1 does this start the push; in other states nextScene is just stored.
		nextScene = scene;
		if (state == 1) {
			setState(2);
		}

	}

	/**
	 * nextScene must be set first. manager is set and softKeyMask cleared before onSceneEntered,
	 * so a mask the subclass sets there is kept, and keyFlags is cleared before onEnter. The
	 * previous scene gets onExit but stays on the stack, so popScene returns to it.
	 */
	public final void pushScene() {
		if (currentScene != null) {
			currentScene.onExit();
		}

		currentScene = nextScene;
		currentScene.manager = this;
		softKeyMask = 0;
		onSceneEntered(nextScene);
		keyFlags = 0;
		currentScene.onEnter();
		sceneStack.addElement(nextScene);
	}

	/**
	 * With push true the message shows at once; otherwise it goes through setNextScene, which
	 * starts the transition only in state 1.
	 */
	public final void showMessage(String text, int confirmEvent, int backEvent, boolean push) {
		SceneManager.confirmEvent = confirmEvent;
		SceneManager.backEvent = backEvent;
		menuScene.clear();
		menuScene.mode = 3;
		menuScene.bounds.height = (short) screenHeight;
		menuScene.setMessage(plainFont, text);
		if (push) {
			nextScene = menuScene;
			pushScene();
		} else {
			setNextScene(menuScene);
		}

	}

	/**
	 * Event 1 is the timer event. For example, after setNextScene in state 1, setState(2) queues a
	 * timer; its expiry pushes nextScene and setState(0) queues another, whose expiry moves to
	 * state 1.
	 */
	public void onStateChange(int event) {
		switch (event) {
		case 1:
			switch (state) {
			case 0:
				setState(1);
				break;
			case 2:
				instance.pushScene();
				setState(0);
				break;
			case 3:
				instance.popScene();
				setState(0);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Side 0 places the label 2 pixels from the left edge; any other side right-aligns it 2 pixels
	 * from the right, using the frame's width.
	 */
	public static void drawLabel(Graphics g, int side, int y, int frame) {
		if (side == 0) {
			softKeyLabels.draw(g, frame, 2, y);
		} else {
			softKeyLabels.draw(g, frame, screenWidth - (softKeyLabels.width(frame) + 2), y);
		}

	}

	public void render(Graphics g) {
		if (currentScene == null) {
			g.setColor(backColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (currentScene != null) {
			currentScene.paint(g);
		} else if (splashImage != null) {
			g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(backColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

	}

	public void update() {
		int i;
		// The index steps back after each removal so the next entry is not skipped. A handler that
		// calls setState appends a new timer, which this same pass reaches and reduces by
		// deltaTime at once.
		for (i = 0; i < timers.size(); ++i) {
			int[] timer = (int[]) timers.elementAt(i);
			timer[1] -= Application.deltaTime;
			if (timer[1] <= 0) {
				instance.onStateChange(timer[0]);
				timers.removeElementAt(i);
				--i;
			}
		}

		for (i = 0; i < activeEffects.size(); ++i) {
			((Effect) activeEffects.elementAt(i)).update();
		}

		if (currentScene != null) {
			currentScene.onUpdate();
		}

	}

	// The low three bits pick the screen edge to slide to; bit 0x10 slides in from it instead
	public static final void attachEffect(Layer layer, int flags, int time, int hideSurface) {
		int endX = 0;
		int endY = 0;
		// With screenWidth 176 and a layer at x 10 that is 50 wide, case 0 gives endX -76 (ending
		// at x -66) and case 1 gives 182 (ending at 192), 16 pixels past the edge; values 4 to 7
		// leave both offsets 0.
		switch (flags & 7) {
		case 0:
			endX = -(layer.bounds.x + layer.bounds.width + 16);
			break;
		case 1:
			endX = screenWidth - layer.bounds.x + 16;
			break;
		case 2:
			endY = -(layer.bounds.y + layer.bounds.height + 16);
			break;
		case 3:
			endY = screenHeight - layer.bounds.y + 16;
		}

		// Sliding in first moves the layer to the off-screen spot and reverses the offset, so the
		// effect brings it back to where it started.
		if ((flags & 16) != 0) {
			layer.bounds.x += endX;
			layer.bounds.y += endY;
			endX = -endX;
			endY = -endY;
		}

		activeEffects.addElement(new Effect(flags, time, layer, 0, endX, endY));
	}

	/**
	 * Leaving state 0 for a push or pop drops running effects and timers whose event is below 2.
	 * Every state but 1 moves on once a slide's time has passed: an entered scene becomes ready
	 * for keys, and a pending push or pop is carried out.
	 */
	public void setState(int newState) {
		if (state == 0 && (newState == 2 || newState == 3)) {
			activeEffects.removeAllElements();
			pruneTimers();
		}

		state = newState;
		if (newState != 1) {
			addTimer(1, 300);
		}
	}

	/**
	 * The entry fires onStateChange(1) from update once the summed Application.deltaTime reaches
	 * delay.
	 */
	public static final void addTimer(int action, int delay) {
		timers.addElement(new int[] { 1, delay });
	}

	public static void pruneTimers() {
		for (int i = 0; i < timers.size(); ++i) {
			int[] timer = (int[]) timers.elementAt(i);
			if (timer[0] < 2) {
				timers.removeElementAt(i);
				--i;
			}
		}

	}

	public static final void removeEffect(Effect effect) {
		activeEffects.removeElement(effect);
	}

	public void onKeyPress(int keyCode) {
		int gameAction = -9999;
		if (!menuVisible) {
			// Soft keys: -6 is left, -7 and -22 are right
			if (currentScene != menuScene && state == 1) {
				// Only in state 1 and outside the message scene: mask bit 1 makes the right soft
				// key request a pop through state 3, and bit 2 sends the left soft key straight to
				// the scene with keyFlags 33280, which includes the 512 left-key bit.
				if ((softKeyMask & 1) != 0 && (keyCode == -7 || keyCode == -22)) {
					setState(3);
					return;
				}

				if ((softKeyMask & 2) != 0 && keyCode == -6) {
					if (currentScene != null) {
						keyFlags = 33280;
						currentScene.handleInput(keyFlags, 0);
					}

					return;
				}
			}

			try {
				gameAction = toGameAction(keyCode);
			} catch (Exception ignored) {
			}

			// Flags are rebuilt only when one of the low three mask bits is set; otherwise
			// keyFlags keeps its earlier value for the message check and handleInput.
			if ((softKeyMask & 7) != 0) {
				keyFlags = 0;
				if (keyCode == -6) {
					keyFlags |= 512;
				} else if (keyCode == -7 || keyCode == -22) {
					keyFlags |= 1024;
				} else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
					keyFlags |= 16;
				}
			}

			if (currentScene == menuScene) {
				// 528 is 512 or 16, so the left soft key or fire dismisses the message and fires
				// confirmEvent.
				if ((keyFlags & 528) != 0) {
					// The message is popped before its event fires, so it is already off the stack
					// when the handler runs.
					popScene();
					onStateChange(confirmEvent);
					return;
				}

				// backEvent -1 disables the right soft key on the message.
				if ((keyFlags & 1024) != 0 && backEvent != -1) {
					popScene();
					onStateChange(backEvent);
					return;
				}
			}
		}

		super.onKeyPress(keyCode);
		if (currentScene != null && !menuVisible) {
			// The scene receives keyFlags after super.onKeyPress, which can also set digitKey.
			currentScene.handleInput(keyFlags, digitKey);
		}

	}
}
