/*
 * Declares an empty final class with no members in the reader package.
 */
package com.accenture.biz.util.rfid.newland.reader;

public final class NewlandReaderConnection$$ExternalSyntheticBackport0 {
}
