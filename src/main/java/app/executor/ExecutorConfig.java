package app.executor;

/**
 * Configuration handed to an ExecutorFactory; the default factory needs no settings.
 */
public class ExecutorConfig {
}
