package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.event.MessageEvent;
import com.yahoo.sitebuilder.event.MessageListener;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * The message panel visually shows the current message.  Message buttons
 * are also available to toggle to the next/previous message.
 */
public class MessagePanel extends JPanel implements MessageListener
{
	/** Button to toggle to the next message. */
	private JButton nextButton;
	
	/** Button to toggle to the previous message. */
	private JButton previousButton = new JButton("Previous");
	
	/** The component showing the current message. */
	private JComponent messageView = new JComponent()
	{
		{
			setPreferredSize(new Dimension(Message.WIDTH, Message.HEIGHT));
		}
		
		public void paintComponent(Graphics g)
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());

			if (message!=null && message.getImage()!=null) {
				g.drawImage(message.getImage(), 0, 0, getWidth(), getHeight(), null);
			}
		}
	};
	
	/** The current message.  Will be null when there are no messages. */
	private Message message;
	
	/**
	 * Create the message panel.
	 */
	public MessagePanel()
	{
		super(new BorderLayout());

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		nextButton = new BasicArrowButton(BasicArrowButton.NORTH);
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MessageManager.nextMessage();
			}
		});
		c.insets = new Insets(5, 2, 5, 2);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.NORTH;
		buttonPanel.add(nextButton, c);

		previousButton = new BasicArrowButton(BasicArrowButton.SOUTH);
		previousButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MessageManager.previousMessage();
			}
		});
		c.anchor = GridBagConstraints.SOUTH;
		buttonPanel.add(previousButton, c);
		
		add(buttonPanel, BorderLayout.EAST);
		
		add(messageView, BorderLayout.CENTER);

		setMessage(MessageManager.getCurrentMessage());
		setMinimumSize(getPreferredSize());

		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (message!=null) {
					int x = e.getX();
					int y = e.getY();
					for (Iterator i=message.getLinks().entrySet().iterator(); i.hasNext();) {
						Map.Entry entry = (Map.Entry)i.next();
						if (((Rectangle)entry.getKey()).contains(x, y)) {
							Util.showDocument((URL)entry.getValue());
							break;
						}
					}
				}
			}
			
			public void mouseEntered(MouseEvent e)
			{
				updateCursor(e);
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				updateCursor(e);
			}
		});

		MessageManager.addMessageListener(this);
	}

	/**
	 * Update the mouse cursor depending on whether it is over a clickable region or not.
	 */
	private void updateCursor(MouseEvent e)
	{
		if (message!=null) {
			int x = e.getX();
			int y = e.getY();
			for (Iterator i=message.getLinks().entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				if (((Rectangle)entry.getKey()).contains(x, y)) {
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					return;
				}
			}
		}
		
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Get the message that is being displayed.
	 */
	public Message getMessage()
	{
		return message;
	}

	/**
	 * Set the message that is being displayed.
	 */
	public void setMessage(Message message)
	{
		this.message = message;
		int count = 0;
		if (message!=null) {
			Message messages[] = MessageManager.getMessages();
			for (int i=0; i<messages.length; i++) {
				if (messages[i].getPriority()>=message.getPriority()) {
					count++;
				}
			}
		}
		setButtonsVisible(count>1);
		messageView.repaint();
	}
	
	/**
	 * Set whether the navigation buttons are visible. 
	 */
	public void setButtonsVisible(boolean visible)
	{
		nextButton.setVisible(visible);
		previousButton.setVisible(visible);
	}

	/**
	 * MessageListener implementation. On messageChanged, we change the message in the UI. 
	 */
	public void messageChanged(MessageEvent e)
	{
		setMessage(e.getNewMessage());
	}
}
