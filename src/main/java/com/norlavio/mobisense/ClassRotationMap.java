/*
 * Keeps one shared table that links a class to the classes registered for its 0, 90, 180 and 270
 * degree rotations. register builds nodes for the base type and for each rotated type, then points
 * the base node's angle slots at them; getRotated reads one slot back as a Class.
 */
package com.norlavio.mobisense;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ClassRotationMap {
    
    static ClassRotationMap instance = new ClassRotationMap();

    Map classMap = new HashMap();

    private ClassRotationMap() {
    }

    public static ClassRotationMap getInstance() {
        return instance;
    }

    /**
     * Returns null when pType was never registered, when pAngle is not exactly 0, 90, 180 or 270,
     * or when that slot was never set. Example: after register(A, {90: B}), getRotated(A, 90)
     * gives B but getRotated(B, 270) gives null, because links are stored only from the base node.
     */
    public final Class getRotated(Class pType, int pAngle) {
        Class retour = null;
        ClassRotationNode node =  (ClassRotationNode)this.classMap.get(pType);
        if (node != null) {
            ClassRotationNode target = null;
            switch (pAngle) {
                case 0:
                    target = node.rot0;
                    break;
                case 90:
                    target = node.rot90;
                    break;
                case 180:
                    target = node.rot180;
                    break;
                case 270:
                    target = node.rot270;
                    break;
            }
            if (target != null) retour = (Class)target.type;
        }
        return retour;
    }

    public final void register(Class pType, Map pRotated) {
        ClassRotationNode theNode =  (ClassRotationNode)this.classMap.get(pType);
        if (theNode == null) {
            theNode = new ClassRotationNode(pType);
            this.classMap.put(pType, theNode);
        }
        // Registering the same type again overwrites only the angles present in pRotated. A key
        // other than 0, 90, 180 or 270 still creates the rotated node but links nothing.
        for(Map.Entry i : (Set<Map.Entry>)pRotated.entrySet()) {
            Class rotatedType = (Class)i.getValue();
            ClassRotationNode rotatedNode = (ClassRotationNode) this.classMap.get(rotatedType);
            if(rotatedNode == null) {
                rotatedNode = new ClassRotationNode(rotatedType);
                this.classMap.put(rotatedType, rotatedNode);
            }

            switch ((int) (Integer) i.getKey())
            {
                case 0:
                    theNode.rot0 = rotatedNode;
                    break;

                case 90:
                    theNode.rot90 = rotatedNode;
                    break;

                case 180:
                    theNode.rot180 = rotatedNode;
                    break;

                case 270:
                    theNode.rot270 = rotatedNode;
                    break;
            }
        }
    }
}
