/*
 * Picks one active node for failover. The constructor scans the keys and makes the eligible entry
 * (weight above zero and online) with the lowest sequence the leader, keeping the other eligible
 * entries as candidates, and next keeps returning the leader's node key. Each change operation
 * (switch, replace, weight, status) copies the key list with the edit applied and builds a fresh
 * instance through create with isInit false, so leader election runs again on the new list. When
 * no key matched, the same instance is returned.
 */
package com.synerel.venus.caelus.advanceds.selector.algorithm;

import com.synerel.venus.caelus.advanceds.selector.NodeSelectorKey;
import com.synerel.venus.caelus.advanceds.selector.NodeSequence;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailOverSequence implements NodeSequence {
	private static final Logger LOGGER= LoggerFactory.getLogger(FailOverSequence.class);

	/**
	 * The key list as passed in, including ineligible entries; getkeys returns this same list
	 * object, and each change method reads it to build the next instance.
	 */
	private final List<NodeSelectorKey> selectorKeys;
	private FLNode leader=null;
	private List<FLNode> candidates=new ArrayList<>();
	private List<FLNode> losers=new ArrayList<>();
	

	public static NodeSequence create(List<NodeSelectorKey> selectorKeyList)
	{
		return create(selectorKeyList, true);
	}
	
	/**
	 * With isInit true each key is copied with its weight passed in the fourth position, where the
	 * other paths pass the sequence, and no online flag is given; with false the existing sequence
	 * and online flag are kept.
	 */
	public static NodeSequence create(List<NodeSelectorKey> selectorKeyList, boolean isInit)
	{
			List<NodeSelectorKey> newKeyList=new ArrayList<>();
			if (isInit) {
				for (NodeSelectorKey nsk : selectorKeyList) {
					newKeyList.add(new NodeSelectorKey(nsk.getNodeKey(), nsk.getHost_port(), nsk.getWeight(),
							nsk.getWeight()));
				}
			} else {
				for (NodeSelectorKey nsk : selectorKeyList) {
					newKeyList.add(new NodeSelectorKey(nsk.getNodeKey(), nsk.getHost_port(), nsk.getWeight(),
							nsk.getSequence(),nsk.getIs_Online()));
				}
			}
			return new FailOverSequence(newKeyList);
	}
	
	public FailOverSequence(List<NodeSelectorKey> selectorKeyList) {
		this.selectorKeys=selectorKeyList;
		FLNode flNode;
		// the online node with the lowest sequence becomes leader, the others are candidates
		for (NodeSelectorKey nodeSelectorKey : selectorKeyList) {
			// Entries with weight 0 or offline join neither leader nor candidates, but they stay
			// in selectorKeys.
			if (nodeSelectorKey.getWeight()>0 && nodeSelectorKey.getIs_Online())
			{
				// Both current and base sequence start from the key's sequence.
				flNode=new FLNode(nodeSelectorKey.getNodeKey(),nodeSelectorKey.getHost_port(),nodeSelectorKey.getSequence(),nodeSelectorKey.getSequence());
				if (leader==null)
				{
					leader=flNode;
				}
				else
				{
					// Ties keep the earlier leader because the test is strict. Example: eligible
					// sequences 3, 1, 2 first make 3 the leader, then 1 replaces it and 3 becomes
					// a candidate, then 2 is added, ending with leader 1 and candidates [3, 2].
					if (flNode.curSeq<leader.curSeq)
					{
						candidates.add(leader);
						leader=flNode;
					}
					else
						candidates.add(flNode);
				}
			}
		}
	}

	
	public String next ()
	{
		// Null when no key was eligible at construction.
		if (leader!=null)
		{
			return leader.node_name;
		}
		else
			return null;
	}
	

	public List<NodeSelectorKey> getkeys()
	{
		return this.selectorKeys;
	}

	public NodeSequence switch_node(String src_ip_port, int src_weight, String dst_ip_port, int dst_weight)
	{
			List<NodeSelectorKey> new_nodekeys = new ArrayList<>();
			boolean change = false;
			for (NodeSelectorKey key : selectorKeys) {
				// Swaps two host ports: the src entry takes dst's address and the dst entry takes
				// src's, each with that address text replaced inside its node key. A weight
				// argument of -1 keeps the entry's existing weight, and the sequence is carried
				// over.
				if (key.getHost_port().equals(src_ip_port)) {
					change = true;
					int weight = dst_weight;
					if (dst_weight == -1) {
						weight = key.getWeight();
					} else {
						weight = dst_weight;
					}
					new_nodekeys.add(new NodeSelectorKey(key.getNodeKey().replace(src_ip_port, dst_ip_port),
							dst_ip_port, weight, key.getSequence()));

				} else if (key.getHost_port().equals(dst_ip_port)) {
					change = true;
					int weight = src_weight;
					if (src_weight == -1) {
						weight = key.getWeight();
					} else {
						weight = src_weight;
					}
					// When dst matches the current leader's node name and dst_weight is 1, this
					// instance's leader is replaced by the lowest-sequence candidate before the
					// new instance is built.
					if (leader != null && dst_ip_port.compareTo(leader.node_name) == 0 && dst_weight == 1) {
						this.candidates.remove(leader);
						leader = findNextLeader();
					}
					new_nodekeys.add(new NodeSelectorKey(key.getNodeKey().replace(dst_ip_port, src_ip_port),
							src_ip_port, weight, key.getSequence()));
				} else
					new_nodekeys.add(key);
			}
			if (change)
				return create(new_nodekeys, false);
			else
				return this;
	}
	
	/**
	 * Returns the candidate with the lowest curSeq, keeping the first one on ties, or null when
	 * there are no candidates.
	 */
	private FLNode findNextLeader() {
		FLNode waitingLeader=null;
		for (FLNode candidate : candidates) {
			if (waitingLeader== null)
			{
				waitingLeader=candidate;
			}
			else
			{
				if (waitingLeader.curSeq>candidate.curSeq)
				{
					waitingLeader=candidate;
				}
			}
		}
		return waitingLeader;
	}
	public NodeSequence replace_node(String src_ip_port, String dst_ip_port)
	{
		List<NodeSelectorKey> new_nodekeys = new ArrayList<>();
		boolean change=false;
		for (NodeSelectorKey key : selectorKeys)
		{
			if (key.getHost_port().equals(src_ip_port))
			{
				change=true;
			    new_nodekeys.add(new NodeSelectorKey(key.getNodeKey().replace(src_ip_port, dst_ip_port), dst_ip_port, key.getWeight(), key.getSequence()));
				
			}
			else
				new_nodekeys.add(key);
		}
		if (change) 
			return create(new_nodekeys,false);	
		else
			return this;
	}
	/**
	 * Any positive weight is stored as 1 and zero stays 0, so this view only tracks on or off. A
	 * negative weight counts as a change but leaves the key as it was. An entry counts only when
	 * its stored weight differs from the requested one.
	 */
	public NodeSequence change_weight(String[] ip_ports, int[] weights)
	{
			List<NodeSelectorKey> temp = new ArrayList<>();
			boolean contain_change = false;
			for (NodeSelectorKey key : selectorKeys) {
				NodeSelectorKey temp_key = null;
				for (int i = 0; i < ip_ports.length; i++) {
					if (key.getHost_port().equals(ip_ports[i]) && key.getWeight() != weights[i]) {
						contain_change = true;
						if (weights[i] > 0) {
							temp_key = new NodeSelectorKey(key.getNodeKey(), key.getHost_port(), 1, key.getSequence(),
									key.getIs_Online());
						} else if (weights[i] == 0) {
							temp_key = new NodeSelectorKey(key.getNodeKey(), key.getHost_port(), 0, key.getSequence(),
									key.getIs_Online());
							// Zeroing the leader's address records the current leader in losers.
							if (leader != null && leader.ip_port.equals(ip_ports[i]))
								losers.add(leader);
						}
					}
				}
				if (temp_key == null)
					temp_key = key;
				temp.add(temp_key);
			}
			
			if (contain_change)
				return create(temp, false);
			else
				return this;
	}

	public NodeSequence change_status (String[] ip_ports, boolean is_Online)
	{
		List<NodeSelectorKey> temp = new ArrayList<>();
		boolean contain_change = false;
		for (NodeSelectorKey key : selectorKeys) {
			NodeSelectorKey temp_key = null;
			for (int i = 0; i < ip_ports.length; i++) {
				// XOR is true only when the stored flag differs from the requested one, so sending
				// the same status again returns this unchanged.
				if (key.getHost_port().equals(ip_ports[i]) && (key.getIs_Online() ^ is_Online)) {
					contain_change = true;
					temp_key = new NodeSelectorKey(key.getNodeKey(), key.getHost_port(), key.getWeight(),
							key.getSequence(), is_Online);
				}
			}
			if (temp_key == null)
				temp_key = key;
			temp.add(temp_key);
		}

		if (contain_change)
			return create(temp, false);
		else
			return this;
	}


	public static class FLNode {
		private final String node_name;
		private int curSeq;
		private int baseSeq;
		private String ip_port;
		public FLNode (String node_name, String ip_port, int seq, int bseq)
		{
			this.node_name=node_name;
			this.curSeq=seq;
			this.baseSeq=bseq;
			this.ip_port=ip_port;
		}
	}
}
