/*
 * Copies the elements of any Collection into a new ArrayList, casting each to the given class. Any
 * other input, null included, yields an empty list.
 */
package ysq.rpac.rpamc.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 对象转列表工具
 */
public class ObjectToMapListUtils {

    /**
     * 把集合对象转为指定元素类型的列表
     * @param obj 集合对象，非集合时得到空列表
     * @param clazz 元素类型，元素不是该类型时抛出 ClassCastException
     * @return 列表
     */
    public static <T> List<T> castList(Object obj, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        if (obj instanceof Collection) {
            for (Object o : (Collection<?>) obj) {
                list.add(clazz.cast(o));
            }
        }
        return list;
    }
}
