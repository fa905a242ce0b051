/*
 * Exercises the bean, list, map and method-result providers through small Person and Registry
 * objects. RecordingListener captures the events each provider fires as strings, and the lists of
 * those strings show both the order of events and which of them are row events and which are
 * cursor events. The checks cover key lists sorted by id, reads and writes through properties and
 * public fields, refusals of wrong writes, row insertion and removal, primary keys made of DataKey
 * values, and results loaded again after refresh.
 */
package org.jdesktop.binding2.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jdesktop.binding2.DataKey;
import org.junit.Test;

public class ProvidersTest {
    /**
     * Holds the people that the method-result providers call for.
     */
    public static class Registry {
        /**
         * Each lookup builds a new Person whose id is the running call count. The first call
         * therefore gives id 1, and the call after refresh gives id 2, which shows the method ran
         * again.
         */
        public final List<Person> people = new ArrayList<>(Arrays.asList(new Person(1, "Ann"), new Person(2, "Bob")));
        public int calls;

        public Person lookup(String name) {
            return new Person(++calls, name);
        }

        /**
         * Returns a new list, so a Person added to people later reaches a provider only when it
         * calls the method again.
         */
        public Collection<Person> all() {
            return new ArrayList<>(people);
        }

        public Person[] asArray() {
            return people.toArray(new Person[0]);
        }
    }

    /**
     * Joins the key ids in array order, for example "[ID, NAME, AGE]".
     */
    static String ids(DataKey[] keys) {
        List<String> ids = new ArrayList<>();
        for (DataKey key : keys) {
            ids.add(key.getId());
        }
        return ids.toString();
    }

    private static ObjectListDataProvider annAndBob() {
        return new ObjectListDataProvider(Arrays.asList(new Person(1, "Ann"), new Person(2, "Bob")));
    }

    @Test
    public void tableProviderListsKeysActsOnItsCursorRowAndTellsListeners() {
        ObjectListDataProvider provider = annAndBob();
        // The keys come in id order: class from getClass, the id, label and name getters, and the
        // public field note.
        assertEquals("[class, id, label, name, note]", ids(provider.getDataKeys()));
        assertNull(provider.getDataKey("age"));
        DataKey name = provider.getDataKey("name");
        RecordingListener listener = new RecordingListener();
        provider.addDataListener(listener);

        provider.setCursor(1);
        assertEquals("Bob", provider.getValue(name));
        assertEquals(String.class, provider.getType(name));
        // Setting through the cursor, which is row 1, fires a row event and then a cursor event.
        // The later adds and removes fire row events, and setObjectType fires providerChanged.
        provider.setValue(name, "Bea");
        assertEquals("Bea", provider.getValue(1, name));
        provider.addObject(new Person(3, "Cy"));
        provider.removeObject(0);
        provider.setObjectType(Person.class);
        assertEquals(Arrays.asList("row 1 name Bob->Bea", "cursor name Bob->Bea", "added 2", "removed 0", "provider"),
                     listener.events);
    }

    @Test
    public void objectDataProviderReadsAndWritesPropertiesAndFields() {
        Person ann = new Person(1, "Ann");
        ObjectDataProvider provider = new ObjectDataProvider(ann);
        RecordingListener listener = new RecordingListener();
        provider.addDataListener(listener);
        DataKey id = provider.getDataKey("id");
        DataKey note = provider.getDataKey("note");

        assertEquals(1, provider.getValue(id));
        // The type is the property's primitive int.class, while the value read back is boxed to
        // Integer.
        assertEquals(int.class, provider.getType(id));
        provider.setValue(id, 7);
        provider.setValue(note, "new");
        assertEquals(7, ann.getId());
        assertEquals("new", ann.note);
        assertEquals(Arrays.asList("cursor id 1->7", "cursor note null->new"), listener.events);
    }

    @Test
    public void objectDataProviderRefusesAWrongTypeAndAReadOnlyProperty() {
        Person ann = new Person(1, "Ann");
        ObjectDataProvider provider = new ObjectDataProvider(ann);
        try {
            // A number for a String property gives IllegalArgumentException. The getter-only label
            // property and the final people field give IllegalStateException, and the bean is left
            // unchanged.
            provider.setValue(provider.getDataKey("name"), 5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            provider.setValue(provider.getDataKey("label"), "2:Bob");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("1:Ann", ann.getLabel());
        ObjectDataProvider registry = new ObjectDataProvider(new Registry());
        try {
            registry.setValue(registry.getDataKey("people"), new ArrayList<Person>());
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void objectListDataProviderAddsAndRemovesBeanRows() {
        ObjectListDataProvider provider = annAndBob();
        DataKey name = provider.getDataKey("name");
        Person ann = (Person)provider.getObject(0);
        assertFalse(provider.isRowAvailable(-1));

        // The inserted row holds a bean with a null name. appendRow then returns 3, since the rows
        // are new, Ann and Bob.
        provider.insertRow(0);
        assertNull(provider.getValue(0, name));
        assertEquals(3, provider.appendRow());
        provider.setObject(3, new Person(3, "Cy"));
        assertEquals("Cy", provider.getValue(3, name));
        // Removing the inserted row moves Ann back to row 0. Removing her by object leaves Bob and
        // Cy.
        provider.removeRow(0);
        assertSame(ann, provider.getObject(0));
        provider.removeObject(ann);
        assertEquals(2, provider.getRowCount());
        assertEquals("Bob", provider.getValue(0, name));
    }

    @Test
    public void rowsAreRefusedWhenNotResizable() {
        ObjectListDataProvider provider = annAndBob();
        // With the list fixed in size, appendRow and removeRow both throw, and the row count stays
        // 2.
        provider.setUserResizable(false);
        assertFalse(provider.canAddRows());
        try {
            provider.appendRow();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            provider.removeRow(0);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(2, provider.getRowCount());
    }

    @Test
    public void rowIsFoundByItsIndexOrByItsPrimaryDataKeys() {
        ObjectListDataProvider provider = annAndBob();
        // By default the key is the index, so row 1's key is 1 and findRow(5) finds nothing.
        assertEquals(1, provider.getPrimaryKey(1));
        assertEquals(1, provider.findRow(1));
        assertEquals(-1, provider.findRow(5));

        DataKey name = provider.getDataKey("name");
        // Now the key is built from the values of id and name, and two such keys are equal and
        // hash alike. When Bob is renamed to Bea, his old key no longer matches any row.
        provider.setPrimaryDataKeys(new DataKey[] {provider.getDataKey("id"), name});
        Object bobKey = provider.getPrimaryKey(1);
        assertEquals(1, provider.findRow(bobKey));
        assertTrue(new HashSet<>(Arrays.asList(bobKey)).contains(provider.getPrimaryKey(1)));
        provider.setValue(1, name, "Bea");
        assertEquals(-1, provider.findRow(bobKey));
    }

    @Test
    public void listDataProviderReadsWritesAndReplacesItsList() {
        List<Object> list = new ArrayList<>(Arrays.asList("a", "b"));
        ListDataProvider provider = new ListDataProvider(list);
        RecordingListener listener = new RecordingListener();
        provider.addDataListener(listener);

        // With a null DataKey the value is the list element itself. setValue writes into the
        // caller's list. setList fires providerChanged, and the type is taken from the element's
        // class.
        assertEquals("b", provider.getValue(1, null));
        assertFalse(provider.isRowAvailable(-1));
        provider.setValue(1, null, "c");
        assertEquals("c", list.get(1));
        provider.setList(Arrays.asList(1, 2, 3));
        assertEquals(3, provider.getRowCount());
        assertEquals(Integer.class, provider.getType(0, null));
        assertEquals(Arrays.asList("row 1 null b->c", "provider"), listener.events);
    }

    @Test
    public void mapDataProviderExposesMapKeysAndWritesValues() {
        Map<Object, Object> map = new HashMap<>();
        map.put("name", "Ann");
        map.put(7, "seven");
        MapDataProvider provider = new MapDataProvider(map);
        RecordingListener listener = new RecordingListener();
        provider.addDataListener(listener);

        // The ids are the map keys as strings, in sorted order. getDataKey("7") finds the key for
        // Integer 7, and a plain DataKey("name") is accepted by setValue.
        assertEquals("[7, name]", ids(provider.getDataKeys()));
        DataKey seven = provider.getDataKey("7");
        assertEquals("seven", provider.getValue(seven));
        provider.setValue(seven, "VII");
        provider.setValue(new DataKey("name"), "Bea");
        assertEquals("VII", map.get(7));
        assertEquals("Bea", map.get("name"));
        provider.setMap(new HashMap<>());
        assertEquals(Arrays.asList("cursor 7 seven->VII", "cursor name Ann->Bea", "provider"), listener.events);
    }

    @Test
    public void mapDataKeysAreEqualByTheirMapKey() {
        MapDataProvider provider = new MapDataProvider();
        // Keys built from 7 and "7" share the id "7" but differ because their map keys differ. A
        // map key of "name" equals a plain DataKey with that id.
        assertEquals(provider.new MapDataKey(7), provider.new MapDataKey(7));
        assertNotEquals(provider.new MapDataKey(7), provider.new MapDataKey("7"));
        assertEquals(provider.new MapDataKey("name"), new DataKey("name"));
    }

    @Test
    public void methodResultDataProviderCallsTheMethodAgainAfterRefresh() throws Exception {
        Registry registry = new Registry();
        MethodResultDataProvider provider =
                new MethodResultDataProvider(registry, Registry.class.getMethod("lookup", String.class), new Person()) {
                    public Object[] getMethodArguments() {
                        return new Object[] {"Ann"};
                    }
                };
        DataKey id = provider.getDataKey("id");

        assertEquals(1, provider.getValue(id));
        assertEquals("Ann", provider.getValue(provider.getDataKey("name")));
        provider.refresh();
        assertEquals(2, provider.getValue(id));
    }

    @Test
    public void methodResultTableDataProviderLoadsRowsOnFirstCountAndAfterRefresh() throws Exception {
        Registry registry = new Registry();
        MethodResultTableDataProvider provider = new MethodResultTableDataProvider(
                registry, Registry.class.getMethod("all"), Person.class) {
            public Object[] getMethodArguments() {
                return new Object[0];
            }
        };

        // The first getRowCount runs the method and keeps its result. The Person added afterwards
        // shows up only after refresh, when the count becomes 3 and Cy is row 2.
        assertEquals(2, provider.getRowCount());
        registry.people.add(new Person(3, "Cy"));
        assertEquals(2, provider.getRowCount());
        provider.refresh();
        assertEquals(3, provider.getRowCount());
        assertEquals("Cy", provider.getValue(2, provider.getDataKey("name")));
    }

    @Test
    public void methodResultTableDataProviderMakesRowsOfAnArray() throws Exception {
        // The result is an array, and the row type is named by class name rather than by Class.
        // Values are read before the count.
        MethodResultTableDataProvider provider = new MethodResultTableDataProvider(
                new Registry(), Registry.class.getMethod("asArray"), Person.class.getName()) {
            public Object[] getMethodArguments() {
                return new Object[0];
            }
        };

        assertEquals("Bob", provider.getValue(1, provider.getDataKey("name")));
        assertEquals(2, provider.getRowCount());
    }
}
