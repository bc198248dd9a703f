/*
 * A Log4j appender named MinecraftServerRemote that keeps the formatted text of every appended
 * event in a growing list; it starts itself in the constructor, so it accepts events once built.
 */
package de.selbero.minecraftserverremote;

import java.util.ArrayList;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;

public class Log4JAppender extends AbstractAppender {

    ArrayList<String> messages = new ArrayList<String>();

    public Log4JAppender() {
        super("MinecraftServerRemote", null, null);
        start();
    }

    @Override
    public void append(LogEvent event) {
        messages.add(event.getMessage().getFormattedMessage());
    }
}
