// Stand-in for the framework's list of published data items.
package org.galvirio.ccs.bus.data;

import java.util.ArrayList;
import java.util.List;

public class KeyValueDataList extends KeyValueData {

    private final List<KeyValueData> list;

    public KeyValueDataList() {
        this(new ArrayList<>());
    }

    private KeyValueDataList(List<KeyValueData> list) {
        super("", list);
        this.list = list;
    }

    public void addData(String key, Object value) {
        list.add(new KeyValueData(key, value));
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
