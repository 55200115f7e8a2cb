/*
 * An empty base with no state or behaviour of its own.
 */
package com.eg;

/**
 * The base of the agent's nickname tool (EgNick in the default package), which holds all its work.
 */
public class EgNick
{
	public EgNick()
	{
	}
}
