/*
 * Carries a technician group's ID and name as a plain value, copied from a TechGroup. It is sent
 * as a two-entry Message, ID then name, and fromMessage reads positions 0 and 1 in that same
 * order. toString returns the name.
 */
package com.syrorio.shelp.proxy;

import java.io.IOException;

import utils.message.Message;

public class TransientTechGroup {
    public int uniqueID;
    public String name;
    
    public TransientTechGroup() {   
    }
    
    public TransientTechGroup(int id, String name) {
        this.uniqueID = id;
        this.name = name;
    }
    
    public static TransientTechGroup fromGroup(TechGroup g) {
        TransientTechGroup group = new TransientTechGroup();
        group.uniqueID = g.uniqueID;
        group.name = g.name;
        return group;
    }
    
    public static TransientTechGroup fromMessage (Message m) throws IOException {
        TransientTechGroup user = new TransientTechGroup();
        int i = 0;
        // The positions read here must stay in step with the append order in toMessage.
        user.uniqueID = m.getAsInt(i++);
        user.name = m.getAsString(i++);
        return user;
    }
    
    public Message toMessage () {
        Message m = new Message();
        m.append(uniqueID);
        m.append(name);
        return m;
    }
    
    @Override
    public String toString(){
    	return name;
    }
}
