/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class AttachmentValue {

	private String name;
	private byte[] content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Reads the attachment content from the file at the given path. */
	public void setValue(String path) throws IOException {
		this.content = Files.readAllBytes(Path.of(path));
	}

	public byte[] getContent() {
		return content;
	}

	@Override
	public String toString() {
		return name;
	}
}
