package annotations

/** Marks a class that is reached by name (here, by the native core) and so must keep its members. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class Preserve
