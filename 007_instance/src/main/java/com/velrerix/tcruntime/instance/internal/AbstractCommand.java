package com.velrerix.tcruntime.instance.internal;

import java.io.File;

/**
 * Common support for {@link Command} implementations, enforcing the order in which the <code>Command</code> actions are
 * applied.
 *
 */
abstract public class AbstractCommand<T> implements Command {

    /**
     * Construct a new {@link AbstractCommand}.
     *
     * @param contextFactory the {@link ContextFactory} for the command.
     * @param contextValidator the {@link ContextValidator} for the command.
     * @param commandExecutor the {@link CommandExecutor} for the command.
     */
    public AbstractCommand(ContextFactory<T> contextFactory, ContextValidator<T> contextValidator,
                           CommandExecutor<T> commandExecutor) {
        this.contextFactory = contextFactory;
        this.contextValidator = contextValidator;
        this.commandExecutor = commandExecutor;
    }

    /**
     * {@inheritDoc}
     */
    public final File execute(String[] arguments)
        throws UsageException, ValidationException, CommandExecutionFailedException {

        // Parsing, validation and execution always run in this order, so the executor only ever
        // sees a context that passed validation; an exception from any stage stops the later ones.
        T context = contextFactory.create(arguments);
        contextValidator.validate(context);
        return commandExecutor.execute(context);

    }

    private final ContextFactory<T> contextFactory;
    private final ContextValidator<T> contextValidator;
    private final CommandExecutor<T> commandExecutor;
}
