/*
 * Orders Page objects ascending by a sort key and breaks ties on data id. The key is the date, or
 * the data id for type 7 pages. Both arguments must be Page instances or the casts throw.
 */
package com.quararex.youni.news.paper.cache;

import java.util.Comparator;

public final class PageOrderComparator implements Comparator
{
    @Override
    public final int compare(Object lhs, Object rhs)
    {
        Page page1 = (Page)lhs;
        Page page2 = (Page)rhs;
        long date1 = page1.getDate();
        if (page1.getType() == 7)
            date1 = page1.getDataId();
        long date2 = page2.getDate();
        if (page2.getType() == 7)
            date2 = page2.getDataId();
        // Example: a page with date 100 and data id 5 against a type 7 page with data id 100 ties
        // on key 100, then 5 < 100 gives -1.
        if (date1 > date2)
            return 1;
        else if (date1 == date2)
        {
            if (page1.getDataId() > page2.getDataId())
                return 1;
            else if (page1.getDataId() == page2.getDataId())
                return 0;
            return -1;
        }
        else
            return -1;
    }
}
