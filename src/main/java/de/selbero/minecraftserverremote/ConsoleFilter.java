/*
 * A Log4j filter that records the formatted text of each event it is asked about, then returns
 * NEUTRAL so the accept-or-deny decision stays with the rest of the chain.
 */
package de.selbero.minecraftserverremote;

import java.util.ArrayList;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

public class ConsoleFilter extends AbstractFilter {

    ArrayList<String> messages = new ArrayList<String>();

    @Override
    public Result filter(LogEvent event) {
        messages.add(event.getMessage().getFormattedMessage());
        return Result.NEUTRAL;
    }
}
