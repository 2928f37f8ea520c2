import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: drives the showing windows from the test thread, doing each step on the event thread.
 */
class Gui {

	/** Runs on the event thread and returns what it gives. */
	static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		SwingUtilities.invokeLater(task);
		return task.get();
	}

	static void edt(Runnable r) throws Exception {
		edt(Executors.callable(r));
	}

	/** Waits up to 15 s for the condition, checked on the event thread. */
	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150 && !edt(condition); i++) {
			Thread.sleep(100);
		}
		if (!edt(condition)) throw new AssertionError("timed out");
	}

	/** Waits for a showing component of the type that passes the test. */
	static <T extends Component> T showing(Class<T> type, Predicate<T> test) throws Exception {
		Object[] found = new Object[1];
		until(() -> {
			for (Window w : Window.getWindows()) {
				found[0] = find(w, type, test);
				if (found[0] != null) return true;
			}
			return false;
		});
		return type.cast(found[0]);
	}

	private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		if (!c.isShowing()) return null;
		if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			T t = find(child, type, test);
			if (t != null) return t;
		}
		return null;
	}

	/** Clicks the button and waits for what it does, up to a modal dialog that it opens. */
	static void click(JButton button) throws Exception {
		SwingUtilities.invokeLater(button::doClick);
		edt(() -> {});
	}

	/** Clicks the showing button with this text. */
	static void press(String text) throws Exception {
		click(showing(JButton.class, x -> text.equals(x.getText())));
	}

	/** Answers the showing option pane (JOptionPane.YES_OPTION etc.) and waits for what follows. */
	static void answer(int option) throws Exception {
		JOptionPane pane = showing(JOptionPane.class, x -> true);
		edt(() -> pane.setValue(option));
		edt(() -> {});
	}

	/** Chooses the file in the showing file chooser. */
	static void choose(File file) throws Exception {
		JFileChooser fc = showing(JFileChooser.class, x -> true);
		edt(() -> { fc.setSelectedFile(file); fc.approveSelection(); });
	}
}
