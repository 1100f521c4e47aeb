/*
 * Keeps a per-class list of the fields marked with FwField, so that OpEventBuilder.cache can copy
 * them into events. The cache is keyed by class name and filled by cache(Class), and get returns
 * null for any class that was never registered.
 */
package com.talreren.clogger.client.entity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FwFieldManager {
    private static ConcurrentHashMap<String, List<Field>> fieldMap = new ConcurrentHashMap<String, List<Field>>();
    /**
     * Types are matched exactly, so a primitive int or long field is left out even when annotated.
     * Example: an annotated Integer age is kept, but an annotated int age is not.
     */
    private static List<Class> supportTypes = new ArrayList<Class>();
    static {
        supportTypes.add(Integer.class);
        supportTypes.add(Long.class);
        supportTypes.add(Date.class);
        supportTypes.add(Float.class);
        supportTypes.add(Double.class);
        supportTypes.add(String.class);
    }

    public static List<Field> get(Class source){
        return fieldMap.get(source.getName());
    }

    public static void cache(Class source){
        // getDeclaredFields covers only the class itself, so annotated fields inherited from a
        // superclass are not collected.
        Field[] fields = source.getDeclaredFields();
        List<Field> ret = new ArrayList<Field>();
        for(Field item : fields){
            Annotation annotation = item.getAnnotation(FwField.class);
            if(annotation != null){
                Class fieldType = item.getType();
                if(supportTypes.contains(fieldType)){
                    // Makes private fields readable for the later field.get calls in
                    // OpEventBuilder.
                    item.setAccessible(true);
                    ret.add(item);
                }

            }
        }
        // The first registration for a class name wins, and later calls build a list that is then
        // discarded.
        fieldMap.putIfAbsent(source.getName(), ret);
    }


    public static void main(String[] args) {
        FwFieldManager.cache(OpEvent.class);
    }
}
