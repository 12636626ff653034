/*
 * Stand-in for the phone network behind the wireless messaging API: MicroEmulator's Connector
 * opens "sms://..." through this class. send() delivers to an outbox: each message's address and
 * text are printed and appended to the file named by the system property "sms.outbox".
 */
package com.sun.cdc.io.j2me.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface, MessageConnection {

	private String address;

	public Connection openPrim(String name, int mode, boolean timeouts) {
		address = "sms:" + name;
		return this;
	}

	public Message newMessage(String type) {
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message msg) throws IOException {
		String line = msg.getAddress() + "\t" + ((TextMessage) msg).getPayloadText();
		System.out.println("SMS outbox: " + line);
		String outbox = System.getProperty("sms.outbox");
		if (outbox != null) {
			Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
			try {
				out.write(line + "\n");
			} finally {
				out.close();
			}
		}
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;

		public void setAddress(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String data) {
			text = data;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
