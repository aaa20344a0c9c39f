/*
 * Replays a text file of calls against the running launcher, printing each call, its result or
 * exception, and what followed it. Each line is split into words. A first word of air calls a
 * function of the LTV extension's context; any other first word names a class whose static method
 * is found by name and argument count. After every line idle runs the queued work, and report then
 * prints only the log entries, started activities and dialogs that are new since the previous
 * line.
 */
package jp.jalbevia.tomorrowisland;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldeVan.android.ane.PeldeVanExtension;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, played under Robolectric: Unity calling the plugins by static method and AIR
 * calling the LTV extension's functions, one line of the calls file at a time.
 *
 * mvn test -Dtest=UnityHostExample -Dcalls=example/calls.txt [-Dinstalled=pkg,pkg]
 */
public class UnityHostExample extends UnityHostTestBase {

	/**
	 * A double-quoted run becomes one word without its quotes, spaces kept; otherwise a word is a
	 * run of non-space characters. For example, air addParam "my campaign" 5 gives the four words
	 * air, addParam, my campaign and 5, and "" gives an empty word.
	 */
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/**
	 * Positions in the log list and in the shown-dialog list; report prints from each position on
	 * and then advances it, so nothing is printed twice.
	 */
	private int logsSeen;
	private int dialogsSeen;

	@Test
	public void play() throws Exception {
		// The default empty property splits into one empty name, which is skipped.
		for (String name : System.getProperty("installed", "").split(",")) {
			if (!name.isEmpty()) {
				install(name);
			}
		}
		FREContext air = new PeldeVanExtension().createContext(null);
		air.setActivity(activity);
		System.out.println("started " + activity.getClass().getName() + " in " + app.getClass().getName());

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			List<String> words = new ArrayList<String>();
			Matcher matcher = WORD.matcher(line);
			while (matcher.find()) {
				words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
			}
			// Blank lines and lines whose first word starts with # are skipped and not echoed.
			if (words.isEmpty() || words.get(0).startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				Object result = words.get(0).equals("air") ? callAir(air, words) : callStatic(words);
				if (result != null) {
					System.out.println("  returned " + result);
				}
			} catch (Exception e) {
				// Method.invoke wraps an exception thrown by the called method, so the cause is
				// printed. An exception without a cause, such as NoSuchMethodException, is printed
				// itself.
				System.out.println("  threw " + (e.getCause() != null ? e.getCause() : e));
			}
			// Idles and reports even after a failed call, so whatever the call did before throwing
			// is still shown.
			idle();
			report();
		}
	}

	/** As ActionScript's ExtensionContext.call: a number is an int, any other word a String. */
	private static Object callAir(FREContext air, List<String> words) {
		// Words 0 and 1 are air and the function name, and the rest are the arguments. For
		// example, air sendConversion 1 passes one int, -3 is also an int, and 1.5 is passed as a
		// String.
		FREObject[] args = new FREObject[words.size() - 2];
		for (int i = 0; i < args.length; i++) {
			String word = words.get(i + 2);
			args[i] = word.matches("-?\\d+") ? FREObject.newObject(Integer.parseInt(word)) : FREObject.newObject(word);
		}
		return air.getFunctions().get(words.get(1)).call(air, args);
	}

	/** As Unity's AndroidJavaClass.CallStatic: each word converted to the parameter's type. */
	private static Object callStatic(List<String> words) throws Exception {
		int count = words.size() - 2;
		// Only public methods count. Among static overloads with the same name and argument count,
		// the first one that getMethods lists is used.
		for (Method method : Class.forName(words.get(0)).getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getName().equals(words.get(1))
					&& method.getParameterTypes().length == count) {
				Object[] args = new Object[count];
				for (int i = 0; i < count; i++) {
					args[i] = convert(words.get(i + 2), method.getParameterTypes()[i]);
				}
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(words.get(0) + "." + words.get(1) + " with " + count + " arguments");
	}

	/**
	 * The word null gives null for any type, which invoke rejects for a primitive parameter. A
	 * word that is not a number fails parseInt or parseLong. Any word other than true, in any
	 * case, becomes false. A parameter type not handled here receives the word as a String.
	 */
	private static Object convert(String word, Class<?> type) {
		if (word.equals("null")) {
			return null;
		} else if (type == int.class) {
			return Integer.parseInt(word);
		} else if (type == long.class) {
			return Long.parseLong(word);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(word);
		}
		return word;
	}

	private void report() {
		// Unity's messages, and what the ad stand-ins log in place of sending it
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsSeen < logs.size(); logsSeen++) {
			ShadowLog.LogItem item = logs.get(logsSeen);
			// The tag must match one of the three names whole.
			if (item.tag.matches("Unity|AdWordsConversion|LtvManager")) {
				System.out.println("  " + item.tag + " " + item.msg);
			}
		}
		Intent started;
		// Drains the queue of started activities, so each activity is printed once.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("  activity " + started);
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			Dialog dialog = dialogs.get(dialogsSeen);
			// For an AlertDialog its message is printed, and for any other dialog its toString.
			System.out.println("  dialog " + (dialog instanceof AlertDialog
					? ((ShadowAlertDialog) shadowOf((AlertDialog) dialog)).getMessage() : dialog));
		}
	}
}
