/*
 * Builds the AggregateReader that Aggregate.openReader returns for a given, possibly filtered,
 * item table.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;

public interface AggregateReaderFactory {
    AggregateReader openReader(ItemTable table) throws IOException;
}
