package callback

/** A piece of work taking one value and giving a result; Java implements it as an anonymous class. */
fun interface ActivityWork<P, R> {
    fun invoke(p: P): R
}
