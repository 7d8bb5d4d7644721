package app.remote;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Recibe cada mensaje de texto de /input (JSON) de un visor con permiso de input. */
public interface InputEventHandler extends Function1<String, Unit> {
}
