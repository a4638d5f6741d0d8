// Stand-in for Firestore's Query: filters and a limit over one collection, ordered as Firestore orders them.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseFirestore firestore;
    final String collection;
    private final List<Filter> filters;
    private final long limit;

    Query(FirebaseFirestore firestore, String collection, List<Filter> filters, long limit) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereNotEqualTo(String field, Object value) {
        return where(field, "!=", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    /**
     * Any value is taken here; Firestore rejects a limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collection, filters, limit);
    }

    /**
     * Completes at once with the stored data; Firestore's get() completes later, off the calling
     * code.
     */
    public Task<QuerySnapshot> get() {
        if (firestore.readDenied(collection)) {
            return Tasks.forException(new FirebaseFirestoreException("Missing or insufficient permissions.",
                    FirebaseFirestoreException.Code.PERMISSION_DENIED));
        }
        return Tasks.forResult(snapshot());
    }

    /**
     * Reads denied through denyReadsForTest do not reach listeners, which still get every
     * snapshot; Firestore gives a denied listener the PERMISSION_DENIED error instead.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.watch(this, null, () -> listener.onEvent(snapshot(), null));
    }

    private Query where(String field, String op, Object value) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(field, op, value));
        return new Query(firestore, collection, more, limit);
    }

    /** Whether a document with these fields (null: no document) is in the results. */
    boolean matches(Map<String, Object> fields) {
        if (fields == null) {
            return false;
        }
        for (Filter filter : filters) {
            if (!fields.containsKey(filter.field)) {
                return false;
            }
            Object value = fields.get(filter.field);
            Integer order = compare(value, filter.value);
            boolean kept;
            switch (filter.op) {
                case "==": kept = order != null ? order == 0 : value == filter.value; break;
                case "!=": kept = order != null ? order != 0 : value != filter.value; break;
                case ">=": kept = order != null && order >= 0; break;
                default: kept = order != null && order <= 0; break;
            }
            if (!kept) {
                return false;
            }
        }
        return true;
    }

    // Results are ordered by the field of an inequality filter, then by document id.
    private QuerySnapshot snapshot() {
        String orderField = null;
        for (Filter filter : filters) {
            if (!filter.op.equals("==")) {
                orderField = filter.field;
                break;
            }
        }
        final String field = orderField;
        List<QueryDocumentSnapshot> results = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : firestore.documents(collection).entrySet()) {
            if (matches(doc.getValue())) {
                results.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
            }
        }
        results.sort((a, b) -> {
            Integer order = field == null ? null : compare(a.getData().get(field), b.getData().get(field));
            return order != null && order != 0 ? order : a.getId().compareTo(b.getId());
        });
        return new QuerySnapshot(results.subList(0, (int) Math.min(limit, results.size())));
    }

    /** Orders two numbers, strings or booleans; null for values of different kinds. */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return null;
    }

    static final class Filter {
        final String field;
        final String op;
        final Object value;

        Filter(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }
}
