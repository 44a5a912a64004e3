/*
 * Holds two package-visible queue references; null leaves that queue unset.
 */
package cn.torbenia.logger;

/**
 * The log queues that are switched on; a null queue drops its messages.
 */
class LogSW {
	NoteQueue errorQ = null;
	NoteQueue debugQ = null;
}
