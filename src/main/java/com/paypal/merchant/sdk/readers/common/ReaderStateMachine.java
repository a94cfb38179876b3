/*
 * Tracks which card reader is attached and routes reader events to it using one object per state.
 * Each public event method records the event name, hands the call to the current ReaderState, then
 * clears the name. The states are shared singletons in ReaderMap and keep no fields, so every
 * handler reaches the per-machine CreditCardReaders through the machine it receives. A handler
 * reads readerType and waitingForSwipe from it and calls back into it to log and announce. A state
 * change runs the old state's onStop, logs after lock() with setState in a finally block, then
 * runs the new state's onStart.
 */
package com.paypal.merchant.sdk.readers.common;

import com.paypal.merchant.sdk.internal.CardReaderCallback;
import statemachine.State;
import statemachine.StateException;
import statemachine.StateMachine;
import statemachine.TransitionException;

public class ReaderStateMachine extends StateMachine {

	/**
	 * Begins in ReaderMap.start, whose onStart is the inherited no-op, so start() on a fresh
	 * machine does nothing until a detection event arrives.
	 */
	public ReaderStateMachine(CreditCardReaders readers) {
		super(ReaderMap.start);
		this.readers = readers;
	}

	/**
	 * Lets the caller pick the initial state; for example, passing ReaderMap.magtekDetected makes
	 * start() announce the reader as detected.
	 */
	public ReaderStateMachine(CreditCardReaders readers, ReaderState state) {
		super(state);
		this.readers = readers;
	}

	/**
	 * Runs only the current state's entry behavior and sets no transition name; getState throws
	 * StateException if no state is set.
	 */
	@Override
	public void start() {
		getState().onStart(this);
	}

	/**
	 * Each event method follows this pattern: transition holds the event name only while the state
	 * handler runs, so onUnhandledEvent can report which event arrived, and it is reset to an
	 * empty string afterwards.
	 */
	public void cancelCardRequest() {
		transition = "didCancelCardRequest";
		getState().onCancelCardRequest(this);
		transition = "";
	}

	/**
	 * A completed swipe is passed on only if readers.waitingForSwipe is set, as checked in
	 * ActiveReaderState.
	 */
	public void completeCardSwipe() {
		transition = "didCompleteCardSwipe";
		getState().onCompleteCardSwipe(this);
		transition = "";
	}

	public void detectDeviceError() {
		transition = "didDetectDeviceError";
		getState().onDetectDeviceError(this);
		transition = "";
	}

	/**
	 * The target state depends on readers.readerType at the moment of this call, so that field
	 * must be set before calling.
	 */
	public void detectReaderDevice() {
		transition = "didDetectReaderDevice";
		getState().onDetectReaderDevice(this);
		transition = "";
	}

	/**
	 * This event and loseConnection return the machine to NoReader from every state, including
	 * NoReader itself, which re-enters itself and still announces the disconnect.
	 */
	public void disconnectReaderDevice() {
		transition = "didDisconnectReaderDevice";
		getState().onDisconnectReaderDevice(this);
		transition = "";
	}

	public void failCardSwipe() {
		transition = "didFailCardSwipe";
		getState().onFailCardSwipe(this);
		transition = "";
	}

	/**
	 * Every ReaderMap state handles this without a state change by passing 1 to
	 * setWaitingForSwipe.
	 */
	public void getCardRequest() {
		transition = "didGetCardRequest";
		getState().onGetCardRequest(this);
		transition = "";
	}

	public void loseConnection() {
		transition = "didLoseConnection";
		getState().onLoseConnection(this);
		transition = "";
	}

	/**
	 * Narrows the inherited state to ReaderState; a null state raises StateException instead of a
	 * NullPointerException.
	 */
	public ReaderState getState() throws StateException {
		if (null == state)
			throw new StateException();
		else
			return (ReaderState) state;
	}

	protected CreditCardReaders getReaders() {
		return readers;
	}

	/**
	 * Rejects null because every handler dereferences the reader set without checking it.
	 */
	public void setReaders(CreditCardReaders readers) {
		if (readers == null) {
			throw new NullPointerException("null owner");
		} else {
			this.readers = readers;
		}
	}

	/**
	 * Marked transient, so default Java serialization leaves it out if the machine is serialized.
	 */
	private transient CreditCardReaders readers;

	/**
	 * The behaviors for each state.
	 */
	public abstract static class ReaderState extends State {

		/**
		 * Instances are created once in ReaderMap; the name given here is what onUnhandledEvent
		 * puts in its message.
		 */
		protected ReaderState(String name, int ordinal) {
			super(name, ordinal);
		}

		/**
		 * Entry and exit hooks do nothing by default; only states that do device work override
		 * them.
		 */
		protected void onStart(ReaderStateMachine machine) {
		}

		protected void onStop(ReaderStateMachine machine) {
		}

		/**
		 * Each event defaults to onUnhandledEvent, so a state handles only the events it
		 * overrides.
		 */
		protected void onCancelCardRequest(ReaderStateMachine machine) {
			onUnhandledEvent(machine);
		}

		protected void onCompleteCardSwipe(ReaderStateMachine machine) {
			onUnhandledEvent(machine);
		}

		protected void onDetectDeviceError(ReaderStateMachine machine) {
			onUnhandledEvent(machine);
		}

		protected void onDetectReaderDevice(ReaderStateMachine machine) {
			onUnhandledEvent(machine);
		}

		protected void onDisconnectReaderDevice(ReaderStateMachine machine) {
			onUnhandledEvent(machine);
		}

		protected void onFailCardSwipe(ReaderStateMachine machine) {
			onUnhandledEvent(machine);
		}

		protected void onGetCardRequest(ReaderStateMachine machine) {
			onUnhandledEvent(machine);
		}

		protected void onLoseConnection(ReaderStateMachine machine) {
			onUnhandledEvent(machine);
		}

		/**
		 * Builds a message of the form "State: <name>, Transition: <event>" from the current
		 * state's name and the event name set by the machine's public method.
		 */
		protected void onUnhandledEvent(ReaderStateMachine machine) {
			throw new TransitionException("State: "
					+ machine.getState().getName() + ", Transition: "
					+ machine.getTransition());
		}
	}

	/**
	 * Shared base of every ReaderMap state: events that don't move the machine set the same state
	 * again, and unhandled events are logged and dropped instead of thrown.
	 */
	protected static class ActiveReaderState extends ReaderState {

		protected ActiveReaderState(String name, int ordinal) {
			super(name, ordinal);
		}

		/**
		 * The state captured before lock() is set again in finally, so the machine stays in the
		 * same state even if logging or setWaitingForSwipe throws.
		 */
		@Override
		protected void onGetCardRequest(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			ReaderState oldState = machine.getState();
			machine.lock();
			try {
				readers.logFsmEvent("didGetCardRequest - <no state change>");

				// 1 marks a pending card request; onCancelCardRequest passes 0.
				readers.setWaitingForSwipe(1);

			} finally {
				machine.setState(oldState);
			}
		}

		@Override
		protected void onCancelCardRequest(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			ReaderState oldState = machine.getState();
			machine.lock();
			try {
				readers.logFsmEvent("didCancelCardRequest - <no state change>");

				readers.setWaitingForSwipe(0);

			} finally {
				machine.setState(oldState);
			}
		}

		@Override
		protected void onDetectDeviceError(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			ReaderState oldState = machine.getState();
			machine.lock();
			try {
				readers.logFsmEvent("didDetectDeviceError - <no state change>");

				// Device errors reach the reader set only here; the Roam, Magtek and Miura states
				// override this handler to log only.
				readers.onDeviceError();

			} finally {
				machine.setState(oldState);
			}
		}

		/**
		 * Among the ReaderMap states only NoReader uses this version, and its onStop does nothing,
		 * so the disconnect is announced here directly.
		 */
		@Override
		protected void onDisconnectReaderDevice(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			// Clean up...

			// Stop active reader stuff...
			machine.getState().onStop(machine);

			machine.lock();
			try {
				readers.announceReaderDisconnected();

				readers.logFsmEvent("didDisconnectReaderDevice - <current state>->NoReader");

			} finally {

				// The move to NoReader sits in finally, so the machine ends in NoReader even if
				// the announcement or log call throws.
				machine.setState(ReaderMap.noReader);

				// Kickoff start events...
				machine.getState().onStart(machine);
			}
		}

		@Override
		protected void onLoseConnection(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			// Clean up...

			// Stop active reader stuff...
			machine.getState().onStop(machine);

			machine.lock();
			try {
				readers.announceReaderDisconnected();

				readers.logFsmEvent("didLoseConnection - <current state>->NoReader");

			} finally {

				machine.setState(ReaderMap.noReader);

				// Kickoff start events...
				machine.getState().onStart(machine);
			}
		}

		@Override
		protected void onCompleteCardSwipe(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();
			// A swipe reaches onSuccessfulSwipe only while a card request is pending; otherwise it
			// is just logged.
			if (readers.waitingForSwipe) {
				ReaderState oldState = machine.getState();
				machine.lock();
				try {
					readers.logFsmEvent("didCompleteCardSwipe - <no state change>");

					readers.onSuccessfulSwipe();

				} finally {
					machine.setState(oldState);
				}
			} else {
				ReaderState oldState = machine.getState();
				machine.lock();
				try {
					readers.logFsmEvent("didCompleteCardSwipe, but not waiting for a card - <no state change>");
				} finally {
					machine.setState(oldState);
				}
			}
		}

		@Override
		protected void onFailCardSwipe(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();
			// Same gate as onCompleteCardSwipe; both branches log the same text, so only the
			// onSwipeFailure call sets them apart.
			if (readers.waitingForSwipe) {
				ReaderState oldState = machine.getState();
				machine.lock();
				try {
					readers.logFsmEvent("didFailCardSwipe - <no state change>");

					readers.onSwipeFailure();

				} finally {
					machine.setState(oldState);
				}
			} else {
				ReaderState oldState = machine.getState();
				machine.lock();
				try {
					readers.logFsmEvent("didFailCardSwipe - <no state change>");
				} finally {
					machine.setState(oldState);
				}
			}
		}

		/**
		 * Reached from ReaderState's default handlers; for example, a Miura detection in
		 * VerifyMagtekDetected goes through super.onDetectReaderDevice to here and is only logged.
		 */
		@Override
		protected void onUnhandledEvent(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			ReaderState oldState = machine.getState();
			machine.lock();
			try {
				readers.logFsmEvent("Default - Ignoring this Event!");
			} finally {
				machine.setState(oldState);
			}
		}
	}

	// State entry/exit behavior:

	static final class MagtekDetectedState extends ActiveReaderState {

		private MagtekDetectedState(String name, int ordinal) {
			super(name, ordinal);
		}

		/**
		 * Entry announces the reader; exit announces the disconnect and reports the Magtek
		 * removal.
		 */
		@Override
		protected void onStart(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			readers.announceReaderDetected();
		}

		@Override
		protected void onStop(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			readers.announceReaderDisconnected();

			readers.onMagtekReaderRemoved();
		}

		/**
		 * Overrides the shared handler so a device error is only logged and readers.onDeviceError
		 * is not called while in this state.
		 */
		@Override
		protected void onDetectDeviceError(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			ReaderState oldState = machine.getState();
			machine.lock();
			try {
				readers.logFsmEvent("didDetectDeviceError - MagtekDetected->MagtekDetected");

			} finally {
				machine.setState(oldState);
			}
		}

		/**
		 * The exit hook already announces the disconnect and reports the removal, so this version,
		 * unlike the shared one, does not announce again.
		 */
		@Override
		protected void onDisconnectReaderDevice(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			// Stop the magtek reading stuff...
			machine.getState().onStop(machine);

			machine.lock();
			try {

				readers.logFsmEvent("didDisconnectReaderDevice - MagtekDetected->NoReader");

			} finally {

				machine.setState(ReaderMap.noReader);

				// Kickoff start events...
				machine.getState().onStart(machine);
			}
		}

		@Override
		protected void onLoseConnection(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			// Stop the magtek reading stuff...
			machine.getState().onStop(machine);

			machine.lock();
			try {

				readers.logFsmEvent("didLoseConnection - MagtekDetected->NoReader");

			} finally {
				machine.setState(ReaderMap.noReader);

				// Kickoff start events...
				machine.getState().onStart(machine);
			}
		}
	}

	private static final class NoReaderState extends ActiveReaderState {

		private NoReaderState(String name, int ordinal) {
			super(name, ordinal);
		}

		/**
		 * Chooses the next state from readers.readerType: Roam goes to RoamDetected, Magtek first
		 * to VerifyMagtekDetected, Miura to MiuraDetected. Any other type falls to ReaderState,
		 * whose onUnhandledEvent call resolves to the logging override in ActiveReaderState, so no
		 * exception is thrown.
		 */
		@Override
		protected void onDetectReaderDevice(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();
			if (readers.readerType == CardReaderCallback.ReaderType.RoamPayReader) {

				// Stop...
				machine.getState().onStop(machine);

				machine.lock();
				try {
					readers.logFsmEvent("onDeviceDetected - NoReader->RoamDetected");

				} finally {
					machine.setState(ReaderMap.roamDetected);

					// Kickoff start events...
					machine.getState().onStart(machine);
				}
			} else if (readers.readerType == CardReaderCallback.ReaderType.MagtekReader) {

				// Stop...
				machine.getState().onStop(machine);

				machine.lock();
				try {
					readers.logFsmEvent("onDeviceDetected - NoReader->VerifyMagtekDetected");
				} finally {
					// Entering verification runs verifyMagtekConnected through that state's
					// onStart; a later detection with the Magtek type moves on to MagtekDetected.
					machine.setState(ReaderMap.verifyMagtekDetected);
					// Kickoff start events...
					machine.getState().onStart(machine);
				}
			} else if (readers.readerType == CardReaderCallback.ReaderType.MiuraEMVReader) {
				// Stop...
				machine.getState().onStop(machine);

				machine.lock();
				try {
					readers.logFsmEvent("onDeviceDetected - NoReader->MiuraDetected");
				} finally {
					machine.setState(ReaderMap.miuraDetected);
					machine.getState().onStart(machine);
				}
			} else {
				super.onDetectReaderDevice(machine);
			}
		}
	}

	static final class RoamDetectedState extends ActiveReaderState {

		private RoamDetectedState(String name, int ordinal) {
			super(name, ordinal);
		}

		@Override
		protected void onStart(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			readers.announceReaderDetected();
		}

		/**
		 * Exit reports the Roam removal as well as announcing the disconnect.
		 */
		@Override
		protected void onStop(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			readers.announceReaderDisconnected();

			readers.onRoamReaderRemoved();
		}

		@Override
		protected void onDetectDeviceError(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			ReaderState oldState = machine.getState();
			machine.lock();
			try {
				readers.logFsmEvent("didDetectDeviceError - RoamDetected->RoamDetected");

			} finally {
				machine.setState(oldState);
			}
		}

		@Override
		protected void onDisconnectReaderDevice(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			// Stop the Roam reading stuff...
			machine.getState().onStop(machine);

			machine.lock();
			try {

				readers.logFsmEvent("didDisconnectReaderDevice - RoamDetected->NoReader");

			} finally {

				machine.setState(ReaderMap.noReader);

				// Kickoff start events...
				machine.getState().onStart(machine);
			}
		}

		@Override
		protected void onLoseConnection(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			// Stop the Roam reading stuff...
			machine.getState().onStop(machine);

			machine.lock();
			try {

				readers.logFsmEvent("didLoseConnection - RoamDetected->NoReader");

			} finally {
				machine.setState(ReaderMap.noReader);

				// Kickoff start events...
				machine.getState().onStart(machine);
			}
		}
	}

	static final class MiuraDetectedState extends ActiveReaderState {

		private MiuraDetectedState(String name, int ordinal) {
			super(name, ordinal);
		}

		@Override
		protected void onStart(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			readers.announceReaderDetected();
		}

		/**
		 * Exit only announces the disconnect; no removal callback is made in this state.
		 */
		@Override
		protected void onStop(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			readers.announceReaderDisconnected();
		}

		@Override
		protected void onDetectDeviceError(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			ReaderState oldState = machine.getState();
			machine.lock();
			try {
				readers.logFsmEvent("didDetectDeviceError - MiuraDetected->MiuraDetected");

			} finally {
				machine.setState(oldState);
			}
		}

		@Override
		protected void onDisconnectReaderDevice(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			// Stop the Miura reading stuff...
			machine.getState().onStop(machine);

			machine.lock();
			try {
				readers.logFsmEvent("didDisconnectReaderDevice - MiuraDetected->NoReader");

			} finally {

				machine.setState(ReaderMap.noReader);

				// Kickoff start events...
				machine.getState().onStart(machine);
			}
		}

		@Override
		protected void onLoseConnection(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			// Stop the Miura reading stuff...
			machine.getState().onStop(machine);

			machine.lock();
			try {

				readers.logFsmEvent("didLoseConnection - MiuraDetected->NoReader");

			} finally {
				machine.setState(ReaderMap.noReader);

				// Kickoff start events...
				machine.getState().onStart(machine);
			}
		}
	}

	private static final class StartState extends ActiveReaderState {

		private StartState(String name, int ordinal) {
			super(name, ordinal);
		}

		/**
		 * Same type dispatch as NoReader; StartState's onStop is the inherited no-op, so the stop
		 * step before each move does nothing for this state.
		 */
		@Override
		protected void onDetectReaderDevice(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();
			if (readers.readerType == CardReaderCallback.ReaderType.RoamPayReader) {

				// Stop all...
				machine.getState().onStop(machine);

				machine.lock();
				try {
					readers.logFsmEvent("onDeviceDetected - Start->Roam");

				} finally {
					machine.setState(ReaderMap.roamDetected);

					// Kickup all...
					machine.getState().onStart(machine);
				}
			} else if (readers.readerType == CardReaderCallback.ReaderType.MagtekReader) {

				// Stop all...
				machine.getState().onStop(machine);

				machine.lock();
				try {
					readers.logFsmEvent("onDeviceDetected - Start->VerifyMagtekDetected");

				} finally {
					machine.setState(ReaderMap.verifyMagtekDetected);

					// Kickup all...
					machine.getState().onStart(machine);
				}
			} else if (readers.readerType == CardReaderCallback.ReaderType.MiuraEMVReader) {
				// Stop all...
				machine.getState().onStop(machine);

				machine.lock();
				try {
					readers.logFsmEvent("onDeviceDetected - Start->MiuraDetected");
				} finally {
					machine.setState(ReaderMap.miuraDetected);
					machine.getState().onStart(machine);
				}
			} else {
				super.onDetectReaderDevice(machine);
			}
		}

		/**
		 * No disconnect is announced on the way to NoReader, because StartState's onStop does
		 * nothing and this version doesn't call announceReaderDisconnected.
		 */
		@Override
		protected void onDisconnectReaderDevice(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();
			machine.getState().onStop(machine);

			machine.lock();
			try {
				readers.logFsmEvent("didDisconnectReaderDevice - Start->NoReader");

			} finally {
				machine.setState(ReaderMap.noReader);

				// Kickup all...
				machine.getState().onStart(machine);
			}
		}

		@Override
		protected void onLoseConnection(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();
			machine.getState().onStop(machine);

			machine.lock();
			try {
				readers.logFsmEvent("didLoseConnection - Start->NoReader");

			} finally {
				machine.setState(ReaderMap.noReader);

				// Kickup all...
				machine.getState().onStart(machine);
			}
		}
	}

	private static final class VerifyMagtekDetectedState extends ActiveReaderState {

		private VerifyMagtekDetectedState(String name, int ordinal) {
			super(name, ordinal);
		}

		/**
		 * Entry asks the reader set to check the Magtek connection; the machine stays here until a
		 * detect, disconnect or lost-connection event arrives.
		 */
		@Override
		protected void onStart(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			readers.verifyMagtekConnected();
		}

		/**
		 * Only the Magtek and Roam types move on; a Miura type falls to the default handler, is
		 * logged and ignored, and the machine stays in verification.
		 */
		@Override
		protected void onDetectReaderDevice(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();
			if (readers.readerType == CardReaderCallback.ReaderType.MagtekReader) {

				// Stop...
				machine.getState().onStop(machine);

				machine.lock();
				try {
					readers.logFsmEvent("onDeviceDetected - VerifyMagtekDetected->Magtek");
				} finally {
					machine.setState(ReaderMap.magtekDetected);
					machine.getState().onStart(machine);
				}
			} else if (readers.readerType == CardReaderCallback.ReaderType.RoamPayReader) {

				// Stop...
				machine.getState().onStop(machine);

				machine.lock();
				try {
					readers.logFsmEvent("onDeviceDetected - NoReader->RoamDetected");
				} finally {

					machine.setState(ReaderMap.roamDetected);

					// Kickoff start events...
					machine.getState().onStart(machine);
				}
			} else {
				super.onDetectReaderDevice(machine);
			}
		}

		/**
		 * Like Start, this returns to NoReader with no disconnect announcement, because this
		 * state's onStop is the inherited no-op.
		 */
		@Override
		protected void onDisconnectReaderDevice(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			machine.getState().onStop(machine);
			machine.lock();
			try {
				readers.logFsmEvent("didDisconnectReaderDevice - VerifyMagtekDetected->NoReader");

			} finally {
				machine.setState(ReaderMap.noReader);

				// Kickup all...
				machine.getState().onStart(machine);

			}
		}

		@Override
		protected void onLoseConnection(ReaderStateMachine machine) {
			CreditCardReaders readers = machine.getReaders();

			machine.getState().onStop(machine);
			machine.lock();
			try {
				readers.logFsmEvent("didLoseConnection - VerifyMagtekDetected->NoReader");

			} finally {
				machine.setState(ReaderMap.noReader);

				// Kickup all...
				machine.getState().onStart(machine);
			}
		}
	}

	/**
	 * Holds one instance per state, shared by every machine that uses it; ordinals 0 to 5 follow
	 * declaration order. Because the instances are shared, per-machine data stays in
	 * CreditCardReaders, not in the states.
	 */
	abstract static class ReaderMap {

		/**
		 * The predefined singleton state instances supported by the StateMachine
		 * class.
		 */
		public static final StartState start = new StartState("ReaderMap.Start", 0);
		public static final NoReaderState noReader = new NoReaderState("ReaderMap.NoReader", 1);
		public static final RoamDetectedState roamDetected = new RoamDetectedState("ReaderMap.RoamDetected", 2);
		public static final VerifyMagtekDetectedState verifyMagtekDetected = new VerifyMagtekDetectedState("ReaderMap.VerifyMagtekDetected", 3);
		public static final MagtekDetectedState magtekDetected = new MagtekDetectedState("ReaderMap.MagtekDetected", 4);
		public static final MiuraDetectedState miuraDetected = new MiuraDetectedState("ReaderMap.MiuraDetected", 5);

		private static final ActiveReaderState defaultState = new ActiveReaderState("ReaderMap.Default", -1);
	}
}
