package org.soldator

/**
 * Validation of the headless service's argv.
 */
object HeadlessArgs {
    private val COMMANDS = setOf("--version", "--probe", "--generate-map")

    /**
     * @throws IllegalArgumentException when [args] is not a recognized
     *   headless command shape.
     */
    fun validate(args: Array<String>, workDir: String) {
        // Only the first argument must be a known command; later ones are not matched.
        require(args.isNotEmpty() && args[0] in COMMANDS) {
            "not a headless command: expected one of ${COMMANDS.joinToString()}"
        }
        require(args.none { '\u0000' in it }) { "an argument contains a NUL character" }
        // Requires only a leading slash; existence is not checked.
        require(workDir.startsWith("/")) { "workDir must be an absolute path" }
    }
}
