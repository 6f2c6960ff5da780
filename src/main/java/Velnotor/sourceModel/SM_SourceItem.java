/*
 * Base of every model item: it holds the name and the parse, resolve and debug-log methods that
 * each item implements.
 */
package Velnotor.sourceModel;

import java.io.PrintWriter;

public abstract class SM_SourceItem {

	protected String name;

	public String getName() {
		return name;
	}

	void print(PrintWriter writer, String text) {
		writer.println(text);
	}

	public abstract void printDebugLog(PrintWriter writer);

	public abstract void parse();

	public abstract void resolve();
}
