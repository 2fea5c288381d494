/*
 * Keeps one registry that maps target IDs to AbstractTarget subclasses and creates instances of
 * them by reflection. The private constructor registers five built-in kinds. getTargetClass
 * resolves the IDs read back by AbstractTarget.loadFromMessage and fromXML. getTargetInstances
 * builds one fresh, bundle-equipped object per registered class, in registration order.
 */
package utils.loggingframework.targets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import utils.loggingframework.targets.command.CommandTarget;
import utils.loggingframework.targets.donothing.DoNothing;
import utils.loggingframework.targets.email.EmailTarget;
import utils.loggingframework.targets.file.FileTarget;
import utils.loggingframework.targets.httppost.HTTPPostTarget;

public class TargetRepository {

	public static TargetRepository INSTANCE = new TargetRepository();
	
	/**
	 * The map serves lookup by ID, while the list keeps registration order, which a HashMap does
	 * not.
	 */
	private HashMap<String, Class<? extends AbstractTarget>> idToTargetMap = new HashMap<String, Class<? extends AbstractTarget>>();
	private ArrayList<Class<? extends AbstractTarget>> targetClasses = new ArrayList<Class<? extends AbstractTarget>>();
	
	private TargetRepository() {
		addTarget("DoNothing", DoNothing.class);
		addTarget("FileTarget", FileTarget.class);
		addTarget("EmailTarget", EmailTarget.class);
		addTarget("CommandTarget", CommandTarget.class);
		addTarget("HTTPPostTarget", HTTPPostTarget.class);
	}
	
	public void addTarget(String id, Class<? extends AbstractTarget> targetClazz) {
		// The first class registered for an ID wins, and later duplicates are dropped from both
		// collections, so the list and map stay in step.
		if (!idToTargetMap.containsKey(id)) {
			idToTargetMap.put(id, targetClazz);
			targetClasses.add(targetClazz);
		}
	}
	
	public Class<? extends AbstractTarget> getTargetClass(String id) {
		Class<? extends AbstractTarget> result=idToTargetMap.get(id);
		// An unknown ID yields null. fromXML then fails when it calls newInstance on it, and
		// loadFromMessage catches that and returns null.
		if (result==null) {
			System.out.println("[TargetRepository] WARNING: Cannot find target for id "+id);
		}
		return result;
	}
	
	/**
	 * Returns a new instance of the given target.
	 * 
	 * @param targetToClone
	 * @return
	 */
	public AbstractTarget getNewTargetInstance(AbstractTarget targetToClone) {
		try {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Class<? extends AbstractTarget> clazz = (Class)targetToClone.getClass();
			// This gives a blank object of the same class. Only the bundle is carried over, so
			// configuration fields keep their constructor defaults.
			AbstractTarget target = clazz.newInstance();
			target.setBundle(targetToClone.bundle);
			return target;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns an instances of all AbstractTargets available in the repository, with the given bundle set.
	 * 
	 * @param bundle
	 * @return
	 */
	public AbstractTarget[] getTargetInstances(ResourceBundle bundle) {
		ArrayList<AbstractTarget> result = new ArrayList<AbstractTarget>();
		for (Class<? extends AbstractTarget> targetClass: targetClasses) {	
			try {
				AbstractTarget target = targetClass.newInstance();
				target.setBundle(bundle);
				result.add(target);
			} catch(Exception ex) {
				ex.printStackTrace();
			}	
		}
		return result.toArray(new AbstractTarget[0]);
	}

}
