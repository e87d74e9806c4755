/*
 * Turns JSON query results into lists of Java beans by reflection. getListFromResultSet reads a
 * map from column name to java.sql.Types code out of the first element of columnTypes. For each
 * record object it creates a bean and converts each non-null value with getResultSetData. It then
 * derives a setter name with getFormBeanMethodName and calls that setter through
 * setFormBeanProperty. Every bean also receives the record count through setTotalRecords, and a
 * missing setter is logged and skipped rather than failing the whole list.
 */
package org.tortera;

import android.util.Log;

import java.lang.reflect.Method;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDAOSupport {

    /**
     * Converts a column's text into the boxed type that setFormBeanProperty matches against setter
     * parameters. The integer codes give Integer, BIGINT gives Long, and NUMERIC, DOUBLE and FLOAT
     * give Double. Dates, times and every other code stay as the original String. Text that does
     * not parse for its numeric code throws NumberFormatException.
     */
    private static Object getResultSetData(String value, int type) {
        Object data;
        switch (type) {
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                data = Integer.valueOf(value);
                break;
            case Types.BIGINT:
                data = Long.valueOf(value);
                break;

            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
                data = Double.valueOf(value);
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            default:
                data = value;
                break;
        }
        return data;
    }

    /**
     * Builds a setter name from an upper-case, underscore-separated column name by capitalising
     * each segment and lower-casing the rest, so ORDER_LINE_ID becomes setOrderLineId and NAME
     * becomes setName. RN maps to setTotalRecords instead. An empty name, or one ending in an
     * underscore, leaves an empty segment, and substring then throws.
     */
    private static String getFormBeanMethodName(String colName) {
        if (colName.equals("RN")) {
            return "setTotalRecords";
        } else {
            StringBuffer methodName = new StringBuffer();
            methodName.append("set");
            String temp = colName;
            int index = temp.indexOf('_');
            while (index != -1) {
                methodName.append(temp.substring(0, 1).toUpperCase());
                methodName.append(temp.substring(1, index).toLowerCase());
                temp = temp.substring(index + 1);
                index = temp.indexOf('_');
            }
            methodName.append(temp.substring(0, 1).toUpperCase());
            methodName.append(temp.substring(1).toLowerCase());
            return methodName.toString();
        }
    }

    private static void setFormBeanProperty(Object bean, String methodName, Object data) throws Exception {
        try {
            Method method;
            // The setter is looked up as double first, then int, then long, and the value is
            // narrowed to match, so 12.9 passed to an int setter becomes 12. If none of the three
            // exists, the long lookup's exception reaches the outer catch.
            if (data instanceof Double) {
                // The following lines are checks.  The setter could be double, int, or long.
                // But, the return type of the ResultSet number is Double.
                // So, cast the Double value to either int or long appropriately.
                try {
                    method = bean.getClass().getMethod(methodName, new Class[] {double.class});
                } catch (NoSuchMethodException e) {
                    try {
                        method = bean.getClass().getMethod(methodName, new Class[] {int.class});
                        data = Integer.valueOf(((Double)data).intValue());
                    } catch (NoSuchMethodException e2)  {
                        method = bean.getClass().getMethod(methodName, new Class[] {long.class});
                        data = Long.valueOf(((Double)data).longValue());
                    }
                }
            } else if (data instanceof Long) {
                method = bean.getClass().getMethod(methodName, new Class[] {long.class});
            } else if (data instanceof Integer) {
                method = bean.getClass().getMethod(methodName, new Class[] {int.class});
            } else {
                method = bean.getClass().getMethod(methodName, new Class[] {String.class});
            }

            // Exceptions thrown by the setter itself, or access failures, are not caught here and
            // propagate to the caller.
            method.invoke(bean, new Object[] {data});
        } catch (NoSuchMethodException e) {
            Log.e("ERROR", "Unknown method on form bean " + bean.getClass() + ": " + methodName);
        }
    }

    @SuppressWarnings("rawtypes")
    public List<?> getListFromResultSet(Class domainBeanClass, JSONArray columnTypes, JSONArray records) throws Exception {
        List domainBeans = new ArrayList();
        long totalRecords = records.length();

        // With an empty columnTypes array no beans are built, and an empty list is returned even
        // when records is not empty.
        if (columnTypes.length() > 0) {
            // Only the first element is read. It must map each record key to an Integer type code;
            // a key missing from it makes get throw JSONException.
            JSONObject colInfo = (JSONObject) columnTypes.get(0);
            for (int i = 0; i < records.length(); i++) {
                // The bean class needs an accessible no-argument constructor.
                Object bean = domainBeanClass.newInstance();
                JSONObject record = (JSONObject) records.get(i);
                for (int j = 0; j < record.length(); j++) {
                    Iterator keys = record.keys();
                    while(keys.hasNext()) {
                        String key = (String)keys.next();
                        if (record.isNull(key)) {
                            continue; // a NULL column leaves the bean's property unset
                        }
                        String value = record.getString(key);
                        int type = (Integer) colInfo.get(key);
                        // Between these two checks, each non-null column is set exactly once,
                        // whatever its type.
                        if (type != Types.NUMERIC) {
                            setFormBeanProperty(bean, getFormBeanMethodName(key),
                                    getResultSetData(value, type));
                        }
                        if (type == Types.NUMERIC) {
                            setFormBeanProperty(bean, getFormBeanMethodName(key),
                                    getResultSetData(value, type));
                        }
                    }
                }
                // Add the total record count to each bean.
                setFormBeanProperty(bean, "setTotalRecords", totalRecords);
                // The count is set after all columns, so it replaces any value an RN column
                // already gave setTotalRecords; with three records, each bean gets 3.
                domainBeans.add(bean);
            }
        }
        return domainBeans;
    }

}
