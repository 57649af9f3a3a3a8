package de.talvano.common;

import java.io.IOException;

public final class RunExternalViewer implements Runnable {
	private boolean succ = true;
	private String fileName;
	private Process process;

	public RunExternalViewer(final String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Opens the file with its associated Windows application; a failure to
	 * start the process is recorded in {@link #getSucc()}.
	 */
	@Override
	public final void run() {
		try {
			String cmd = fileName;
			String[] myCmdArray = new String[]{"rundll32.exe", "url.dll,FileProtocolHandler", cmd};
			process = Runtime.getRuntime().exec(myCmdArray);
		} catch (IOException e) {
			succ = false;
		}
	}

	final boolean getSucc() {
		return succ;
	}
}
