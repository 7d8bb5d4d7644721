package app.remote;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Gets each /input text message (JSON) of a viewer with input permission. */
public interface InputEventHandler extends Function1<String, Unit> {
}
