/*
 * One rotation entry: the wrapped type plus links to the nodes for each right angle.
 */
package com.norlavio.mobisense;

public final class ClassRotationNode {

	ClassRotationNode rot0;
	ClassRotationNode rot180;
	ClassRotationNode rot270;
	ClassRotationNode rot90;

	Object type;

	public ClassRotationNode(Object pType) {
		this.type = pType;
	}
}
