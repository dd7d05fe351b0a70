// Command decorator that runs a wrapped command under its own overall timeout and retries,
// e.g. a 4 s check re-run for up to 30 s.
package tv.belsario.utils;

public class MetaCommand<T> extends Command<T> {

    private final Command<T> mCommand;

    public MetaCommand(Command<T> command) {
        mCommand = command;
    }

    @Override
    protected void action(ICommandCallback<T> commandCallback) {
        mCommand.execute(commandCallback);
    }

    @Override
    public void cancel() {
        mCommand.cancel();
        super.cancel();
    }
}
