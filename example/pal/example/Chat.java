package pal.example;

import java.util.Scanner;

import pal.TECS.EventHandler;
import pal.TECS.PALClient;
import pal.TECS.UserTextFeedback;

// Example chat, started as the README says: Chat host port name key.
public class Chat
{
	public static void main(String[] args) throws InterruptedException
	{
		PALClient client = new PALClient(args[0], args[2], Integer.parseInt(args[1]), args[3]);
		EventHandler<UserTextFeedback> print = message -> System.out.println(message.getContent());
		client.subscribe("UserTextFeedback", print);
		client.startListening();
		Scanner input = new Scanner(System.in);
		while (input.hasNextLine())
		{
			String line = input.nextLine();
			if (line.startsWith("@") && line.contains(" "))
			{
				int space = line.indexOf(' ');
				client.send(line.substring(1, space), new UserTextFeedback(line.substring(space + 1)));
			} else
			{
				client.send(new UserTextFeedback(line));
			}
		}
		Thread.sleep(500); // the listener sends what is still queued
		client.disconnect();
	}
}
