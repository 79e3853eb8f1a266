/*
 * Carries one note on a stored object, keyed by objectId together with objectTypeId, with its
 * title, content, optional attachment, author and creation time; values go in only through the
 * setters, one per field.
 */
package com.ibm.sifs.voice.services.pojo;

import java.sql.Timestamp;

/**
 * A note kept on a communication: its title, content, optional attachment, author and the time it
 * was created.
 */
public class Note {

	private String objectId;

	private long objectTypeId;

	private long noteId;

	private String noteTitle;

	private String noteContent;

	private boolean hasAttachment;

	private byte[] attachment;

	private Timestamp createdTimestamp;

	private String reference;

	private String authorId;

	private String author;

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setObjectTypeId(long objectTypeId) {
		this.objectTypeId = objectTypeId;
	}

	public void setNoteId(long noteId) {
		this.noteId = noteId;
	}

	public void setNoteTitle(String noteTitle) {
		this.noteTitle = noteTitle;
	}

	public void setNoteContent(String noteContent) {
		this.noteContent = noteContent;
	}

	/**
	 * The flag is set on its own, apart from attachment; no setter here ties it to whether the
	 * byte array is null.
	 */
	public void setHasAttachment(boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later writes to that array show in the note.
	 */
	public void setAttachment(byte[] attachment) {
		this.attachment = attachment;
	}

	public void setCreatedTimestamp(Timestamp createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
}
