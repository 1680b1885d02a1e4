package pal.TECS;

import org.apache.thrift.TBase;

// Receives the messages of a type subscribed to with PALClient.subscribe.
public interface EventHandler<T extends TBase>
{
	void handleEvent(T message);
}
