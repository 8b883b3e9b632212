/**
 * A stand-in for the mod loader's loading screen, no part of the agent. Exports and opens nothing:
 * on the module path its package is closed to the agent.
 */
module loader.standin {
}
