/*
 * Spreads picks across nodes in proportion to their weights using smooth weighted round robin. The
 * constructor puts every online key with positive weight into ring, and each next call raises
 * every node's running weight and returns the node key with the highest. The change operations
 * build an edited copy of the key list and a new instance through create, which starts all running
 * weights at zero. When no key matched, they return this.
 */
package com.synerel.venus.caelus.advanceds.selector.algorithm;

import com.synerel.venus.caelus.advanceds.selector.NodeSelectorKey;
import com.synerel.venus.caelus.advanceds.selector.NodeSequence;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmoothWrrSequence implements NodeSequence {
	private static final Logger LOGGER= LoggerFactory.getLogger(SmoothWrrSequence.class);

	private final List<NodeSelectorKey> selectorKeys;
	/**
	 * Holds only eligible nodes; the array is set once in the constructor, and next changes the
	 * nodes' current_weight in place.
	 */
	private volatile WrrNode[] ring;
	
	public static NodeSequence create(List<NodeSelectorKey> selectorKeyList)
	{
			return new SmoothWrrSequence(selectorKeyList);
	}
	public SmoothWrrSequence(List<NodeSelectorKey> selectorKeyList)
	{
		this.selectorKeys=selectorKeyList;
		List<WrrNode> list=new ArrayList<>();
		WrrNode node;
		for (NodeSelectorKey nodeSelectorKey : selectorKeyList) {
			if (nodeSelectorKey.getWeight()>0  && nodeSelectorKey.getIs_Online())
			{
				node=new WrrNode(nodeSelectorKey.getNodeKey(),nodeSelectorKey.getWeight());
				list.add(node);
			}
		}
	
		ring=list.toArray(new WrrNode[0]);
		
	}
	// smooth weighted round robin: raise every node by its weight, pick the highest, lower it by the total
	public String next() {
		// Example with weights A=5, B=1, C=1 (total 7): running weights 5,1,1 pick A and become
		// -2,1,1; then 3,2,2 pick A; then 1,3,3 pick B, since ties keep the earlier index. Over
		// seven calls the order is A A B A C A A, and all running weights are back at 0.
		int index = -1;
		int total = 0;
		for (int i = 0; i < ring.length; i++) {
			WrrNode tmp = ring[i];

			tmp.current_weight += tmp.weight;
			total += tmp.weight;
			if (-1 == index || ring[index].current_weight < tmp.current_weight) {
				index = i;
			}
		}
		// An empty ring, with no eligible key, yields null.
		if (-1 == index) {
			return null;
		} else {
			ring[index].current_weight -= total;
			return ring[index].node_name;
		}
	}
	
	public List<NodeSelectorKey> getkeys()
	{
		return this.selectorKeys;
	}
	/**
	 * Same host-port swap as the failover version, with -1 keeping the entry's weight; keys are
	 * rebuilt with the three-argument constructor, so no sequence or online flag is passed.
	 */
	public NodeSequence switch_node(String src_ip_port, int src_weight, String dst_ip_port, int dst_weight)
	{
			List<NodeSelectorKey> new_nodekeys = new ArrayList<>();
			boolean change = false;
			for (NodeSelectorKey key : selectorKeys) {
				if (key.getHost_port().equals(src_ip_port)) {
					change = true;
					int weight = dst_weight;
					if (dst_weight == -1) {
						weight = key.getWeight();
					} else {
						weight = dst_weight;
					}
					new_nodekeys.add(new NodeSelectorKey(key.getNodeKey().replace(src_ip_port, dst_ip_port),
							dst_ip_port, weight));

				} else if (key.getHost_port().equals(dst_ip_port)) 
				{
					change = true;
					int weight = src_weight;
					if (src_weight == -1) {
						weight = key.getWeight();
					} else {
						weight = src_weight;
					}
					new_nodekeys.add(new NodeSelectorKey(key.getNodeKey().replace(dst_ip_port, src_ip_port),
							src_ip_port, weight));
				} else
					new_nodekeys.add(key);
			}
			if (change)
				return create(new_nodekeys);
			else
				return this;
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
			    new_nodekeys.add(new NodeSelectorKey(key.getNodeKey().replace(src_ip_port, dst_ip_port), dst_ip_port, key.getWeight()));
				
			}
			else
				new_nodekeys.add(key);
		}
		if (change) 
			return create(new_nodekeys);	
		else
			return this;
	}
	
	/**
	 * Unlike the failover version, the requested weight is stored as given.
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

						temp_key = new NodeSelectorKey(key.getNodeKey(), key.getHost_port(), weights[i]);
					}
					// After a non-matching index temp_key falls back to the original key, and a
					// later matching index overwrites it.
					if (temp_key == null)
						temp_key = key;
				}
				temp.add(temp_key);
			}
			if (contain_change)
				return create(temp);
			else
				return this;
	}

	public NodeSequence change_status(String[] ip_ports, boolean is_Online)
	{
		List<NodeSelectorKey> temp = new ArrayList<>();
		boolean contain_change = false;
		for (NodeSelectorKey key : selectorKeys) {
			NodeSelectorKey temp_key = null;
			for (int i = 0; i < ip_ports.length; i++) {
				if (key.getHost_port().equals(ip_ports[i]) && (key.getIs_Online() ^ is_Online)) {
					contain_change = true;

					// Passes 0 in the fourth position, the one the failover code fills with the
					// sequence.
					temp_key = new NodeSelectorKey(key.getNodeKey(), key.getHost_port(), key.getWeight(), 0,
							is_Online);
				}
			}
			if (temp_key == null)
				temp_key = key;
			temp.add(temp_key);
		}

		if (contain_change)
			return create(temp);
		else
			return this;
	}
	
	/**
	 * weight is fixed; current_weight is the running total that next raises by weight and lowers
	 * by the ring total when the node is picked.
	 */
	public static class WrrNode {
		private final int weight;
		private int current_weight=0;
		private final String node_name;

		public WrrNode(String node_name, int weight) {
			this.weight=weight;
			this.node_name=node_name;
				
		}
	}

	
}
