/*
 * Runs queued WsCommand objects one at a time over a single WebSocket that is opened only when a
 * command is added while disconnected. addCommand appends to a FIFO queue and fires COMMAND_ADDED
 * into processEvent, a small state machine that opens the socket, sends the next request, or
 * leaves the command waiting. Socket callbacks feed WS_CONNECTED, WS_DISCONNECTED and incoming
 * text back into the same machine. Each text message goes to the current command's handleResponse,
 * where SUCCESS or FAILURE frees the slot for the next queued request.
 */
package tv.belsario.model.controllers.services.common.wsprocessor;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.AsyncWebSocket;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Processor to process WebSocket commands
 * This handles sending/receiving over WebSockets and hand-off of commands
 * to client derived implementations through the WsCommand base class
 */
public class WsCommandProcessor {

	public static final String TAG = "b";

	/**
	 * Used to manage the state of the processor command state machine
	 */
	private enum ProcessorState {
		CONNECTED,
		PROCESSING_COMMAND,
		NOT_CONNECTED,
	}

	/**
	 * Used to add events that cause changes in the state machine
	 */
	private enum ProcessorEvent {
		COMMAND_ADDED,
		WS_CONNECTED,
		WS_DISCONNECTED,
		COMMAND_PROCESSING_COMPLETED,
		NONE
	}

	private URI uri;
	/**
	 * Starts NOT_CONNECTED, so the first added command calls openWebSocket rather than sending on
	 * a null socket.
	 */
	private ProcessorState state = ProcessorState.NOT_CONNECTED;
	/**
	 * Copy-on-write list, so logQueue can iterate it and clearQueue can clear it without holding
	 * the processor lock.
	 */
	private final List<WsCommand> commandQueue;
	/**
	 * The command whose request was sent and whose reply is pending; null between commands.
	 */
	private WsCommand mCurrentCommand;
	private AsyncWebSocket socket;
	private boolean connected = false;

	/**
	 * The WebSocket connection is opened when the first command is added
	 *
	 * @param uri - WebSocket URL to connect to
	 */
	public WsCommandProcessor(URI uri) {
		commandQueue = new CopyOnWriteArrayList<WsCommand>();
		this.uri = uri;
	}

	private synchronized void processEvent(ProcessorEvent event) {
		Logger.v(TAG, "ProcessEvent - " + event.toString() + state.toString());
		logQueue();
		switch (event) {
			case COMMAND_ADDED:
				if (state == ProcessorState.NOT_CONNECTED) {
					openWebSocket();
				} else if (state == ProcessorState.CONNECTED) {
					sendNextCommand();
				} else {
					// Already PROCESSING_COMMAND: the new command stays queued and is sent when
					// the current one completes.
					state = ProcessorState.PROCESSING_COMMAND;
				}
				break;

			case WS_CONNECTED:
			// Both events mean the socket is ready and nothing is in flight, so the finished
			// command is dropped and the head of the queue, if any, is sent.
			case COMMAND_PROCESSING_COMPLETED:
				state = ProcessorState.CONNECTED;
				clearCurrentCommand();
				sendNextCommand();
				break;

			case WS_DISCONNECTED:
				// Queued commands stay queued; they are sent only after a later addCommand reopens
				// the socket and WS_CONNECTED fires. The null socket lets openWebSocket build a
				// fresh one.
				state = ProcessorState.NOT_CONNECTED;
				clearCurrentCommand();
				socket = null;
				break;

			default:
				break;
		}
	}

	private synchronized void setCurrentCommand(WsCommand command) {
		mCurrentCommand = command;
	}

	private synchronized WsCommand getCurrentCommand() {
		return mCurrentCommand;
	}

	private synchronized void clearCurrentCommand() {
		mCurrentCommand = null;
	}

	private void sendNextCommand() {
		// An empty queue leaves the state CONNECTED, so the next COMMAND_ADDED sends at once.
		if (commandQueue.size() > 0) {
			WsCommand cmd = commandQueue.remove(0);
			setCurrentCommand(cmd);
			// Set before sending so processResponse routes the reply to this command.
			state = ProcessorState.PROCESSING_COMMAND;
			JSONObject req = getCurrentCommand().buildRequest();
			String reqStr = req.toString();
			Logger.v(TAG, "Sending JSON request = " + reqStr);
			socket.send(reqStr);
		}
	}

	private synchronized void processResponse(String response) {
		Logger.v(TAG, "ProcessResponse [" + state + "]: " + response);
		if (state == ProcessorState.PROCESSING_COMMAND) {
			try {
				JSONObject json = new JSONObject(response);
				WsCommand.CommandResult result = getCurrentCommand().handleResponse(json);
				// IGNORE leaves the command current and the state unchanged, so the next message
				// also goes to this command.
				if ((result == WsCommand.CommandResult.SUCCESS) || (result == WsCommand.CommandResult.FAILURE)) {
					processEvent(ProcessorEvent.COMMAND_PROCESSING_COMPLETED);
				}
			} catch (JSONException e) {
				Logger.v(TAG, "ProcessResponse: Got JSONException = " + e.toString());
				// Unparseable text fails the command with GENERIC_ERROR and moves on; WsCommand
				// reports only its first outcome, so a command that already completed is not
				// reported twice.
				failCurrentCommand(BelsarioError.newError("GENERIC_ERROR", e.getLocalizedMessage()));
				processEvent(ProcessorEvent.COMMAND_PROCESSING_COMPLETED);
			}
		} else {
			Logger.v(TAG, "Got a response when no command is processing - " + response);
		}
	}

	private synchronized void failCurrentCommand(BelsarioError error) {
		if (mCurrentCommand != null) {
			Logger.v(TAG, "Calling command failure");
			mCurrentCommand.fail(error);
		}
	}

	private void openWebSocket() {

		if (connected) {
			return;
		}

		// A non-null socket means a connect is already under way; the repeated request is only
		// logged.
		if (socket == null) {
			socket = new AsyncWebSocket(uri, new AsyncWebSocket.Listener() {
				@Override
				public void onConnect() {
					Logger.v(TAG, "Websocket connection success to " + uri);
					connected = true;
					processEvent(ProcessorEvent.WS_CONNECTED);
				}

				@Override
				public void onMessage(String message) {
					Logger.v(TAG, "Websocket got message " + message);
					handleMessage(message);
				}

				@Override
				public void onMessage(byte[] data) {
				}

				@Override
				public void onDisconnect(int code, String reason) {
					Logger.v(TAG, "Websocket disconnection " + uri + " code=" + code + " reason=" + reason);
					connected = false;
					// The pending command is failed before WS_DISCONNECTED clears it from the
					// current slot.
					failCurrentCommand(BelsarioError.newError("GENERIC_ERROR", "Websocket disconnected"));
					processEvent(ProcessorEvent.WS_DISCONNECTED);
				}

				@Override
				public void onError(BelsarioError error) {
					Logger.v(TAG, "Websocket connection error = " + error.toString());
					connected = false;
					failCurrentCommand(error);
					processEvent(ProcessorEvent.WS_DISCONNECTED);
				}
			}, null);

			socket.connect();
		}
		else
		{
			Logger.w(TAG, "Ignoring duplicate call to open websocket!");
		}
	}

	private void handleMessage(String message) {
		processResponse(message);
	}

	private void logQueue() {
		StringBuilder b = new StringBuilder();
		for (WsCommand c : commandQueue) {
			if (c != null) {
				b.append(c.getClass().getSimpleName()).append("  ");
			}
		}

		Logger.v(TAG, "CommandQueue = [" + b.toString() + "]");
	}

	/**
	 * Add a new command to the queue
	 * Commands are put at the end of the queue and processed in first in, first out order
	 *
	 * @param cmd - the WsCommand to execute
	 */
	public void addCommand(WsCommand cmd) {
		synchronized (this) {
			Logger.v(TAG, "Add command - " + cmd);
			commandQueue.add(cmd);
			processEvent(ProcessorEvent.COMMAND_ADDED);
		}
	}

	/**
	 * Clear all pending commands from the queue.
	 */
	public void clearQueue() {
		// Removes only waiting commands; the command awaiting a reply still completes or fails.
		commandQueue.clear();
	}
}
