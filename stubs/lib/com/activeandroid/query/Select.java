// Stand-in for ActiveAndroid's Select query builder: new Select().from(Model class).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
