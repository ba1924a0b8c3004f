package app.lambda

import java.io.Serializable
import kotlin.jvm.internal.FunctionBase

// Base for function objects: carries the arity and prints the function type.
abstract class RenderableLambda(final override val arity: Int) : FunctionBase<Any?>, Serializable {
    // Prints the implemented function interface without the
    // "kotlin.jvm.functions." prefix.
    final override fun toString(): String {
        // Reads the first interface declared by the concrete subclass, so that subclass must
        // declare one directly.
        val iface = javaClass.genericInterfaces[0].toString()
        // The prefix "kotlin.jvm.functions." is 21 characters long.
        return if (iface.startsWith("kotlin.jvm.functions.")) iface.substring(21) else iface
    }
}
