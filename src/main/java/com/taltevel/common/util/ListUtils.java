/*
 * Null-tolerant list helpers: emptiness checks, conversion to a JSONArray, copying, in-place
 * filtering, predicate search, null defaulting and bounds-checked lookup. The JSONConverter
 * overload only narrows the type and hands off to the generic Converter overload, so both share
 * one loop. Null or empty input yields an empty array, false, null or the input itself, but copyOf
 * and copyOfRange need a non-null source.
 */
package com.taltevel.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.internal.util.Predicate;
import com.taltevel.common.bean.JsonBeanInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListUtils {
	public static boolean isEmpty(List<?> list){
		// Null and size zero are treated alike, which is what lets the other helpers accept null
		// lists.
		return list==null||list.size()==0;
	}
	
	public static boolean isNotEmpty(List<?> list){
		return !isEmpty(list);
	}
	
	public static interface Converter<I, O> {
        O convert(I object);
	}

    public static interface JSONConverter<T> extends Converter<T, JSONObject> {
    }

    @NonNull
    public static JSONArray toJsonArray(@Nullable List<? extends JsonBeanInterface> list) {
        JSONArray arr = new JSONArray();
        // A null or empty list still returns a fresh, non-null empty array.
        if (isNotEmpty(list)) {
            for (int i = 0, size = list.size(); i < size; i++) {
                JSONObject jo = list.get(i).toJson();
                // Elements whose toJson returns null are skipped, so three beans with the middle
                // one returning null give an array of two.
                if (jo != null) {
                    arr.put(jo);
                }
            }
        }
        return arr;
    }

    @NonNull
    public static <T> JSONArray toJsonArray(@Nullable List<T> list, @NonNull ListUtils.JSONConverter<T> converter) {
        // The cast is safe because JSONConverter extends Converter<T, JSONObject>, so the generic
        // loop is reused unchanged.
        return toJsonArray(list, (ListUtils.Converter<T, JSONObject>) converter);
    }

    @NonNull
    public static <I, O> JSONArray toJsonArray(@Nullable List<I> list, @NonNull ListUtils.Converter<I, O> converter) {
        JSONArray arr = new JSONArray();
        if (isNotEmpty(list)) {
            // The converter is checked only when there is something to convert, so a null
            // converter with an empty list returns an empty array.
            if (converter == null) {
                throw new IllegalArgumentException("converter cannot be null");
            }
            for (int i = 0, size = list.size(); i < size; i++) {
                O jo = converter.convert(list.get(i));
                if (jo != null) {
                    arr.put(jo);
                }
            }
        }
        return arr;
    }

	public static <T> List<T> copyOf(List<T> src){
		// Capacity matches src to avoid regrowth; the copy is a new list, so later changes to it
		// do not affect src.
		final List<T> dest = new ArrayList<>(src.size());
		dest.addAll(src);
		return dest;
	}

	public static <T> List<T> copyOfRange(List<T> src, int start, int end) {
		// If end is before start, the negative capacity makes ArrayList throw before subList runs;
		// copying out of subList detaches the result from src.
		final List<T> dest = new ArrayList<>(end - start);
		dest.addAll(src.subList(start, end));
		return dest;
	}

    /**
     * Removes in place the elements the predicate rejects.
     * @return null if the list is null, else the same list holding only the accepted elements
     */
    public static <T> List<T> filter(@Nullable List<T> list, @NonNull Predicate<T> predicate) {
        // Removal goes through the iterator because removing through the list while iterating
        // would throw ConcurrentModificationException.
        if (list != null && list.size() != 0) {
            Iterator<T> iterator = list.iterator();

            while(iterator.hasNext()) {
                if (!predicate.apply(iterator.next())) {
                    iterator.remove();
                }
            }
        }
        return list;
    }

    /**
     * @param list    is nullable
     * @return true if the list contains one element predicate true
     */
    public static <T> boolean isInList(@Nullable List<T> list, @NonNull Predicate<T> predicate) {
        boolean result = false;
        if (!isEmpty(list)) {
            for (T item : list) {
                if (predicate.apply(item)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

	public static <T> List<T> assignArrayListIfNull(List<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}
	public static <T> List<T> assignLinkListIfNull(List<T> list) {
		return list == null ? new LinkedList<T>() : list;
	}
	
	public static <T> T getOrNull(List<T> list, int position) {
		if (isEmpty(list)) {
			return null;
		}

		// Only the upper bound is checked: size 3 with position 3 gives null, while a negative
		// position reaches get and throws.
		if (list.size() <= position) {
			return null;
		}

		return list.get(position);
	}

}
