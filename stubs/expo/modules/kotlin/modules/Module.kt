// Stand-in for Expo's module runtime (the host that loads Expo modules): only what the modules
// call, plus call and destroy, through which the host drives a module's definition.
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  private val onDestroy: List<() -> Unit>,
) {
  /** Runs the function registered under [name]; what its body throws reaches the caller. */
  fun call(name: String, vararg args: Any?): Any? =
    (functions[name] ?: throw NoSuchElementException("no function $name")).invoke(args.toList())

  fun destroy() = onDestroy.forEach { it() }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()
  private val onDestroy = ArrayList<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
