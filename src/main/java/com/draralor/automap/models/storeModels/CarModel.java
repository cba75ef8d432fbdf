/*
 * Plain data holder with a name, a markId and four numeric fields named expenseOn100km, maxTank,
 * motohoursStop and motohoursMove. It extends Model and has only getters and setters, with no
 * validation. Every field is boxed, so each stays null until it is set.
 */
package com.draralor.automap.models.storeModels;

import com.draralor.automap.models.Model;

public class CarModel extends Model {

    private String name;
    private Long markId;
    private Double expenseOn100km;
    /**
     * Unlike the other numeric fields, this one is a Long rather than a Double, so it cannot hold
     * a fractional value.
     */
    private Long maxTank;
    private Double motohoursStop;
    private Double motohoursMove;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getMarkId() {
        return markId;
    }

    public void setMarkId(Long markId) {
        this.markId = markId;
    }

    public Double getExpenseOn100km() {
        return expenseOn100km;
    }

    public void setExpenseOn100km(Double expenseOn100km) {
        this.expenseOn100km = expenseOn100km;
    }

    public Long getMaxTank() {
        return maxTank;
    }

    public void setMaxTank(Long maxTank) {
        this.maxTank = maxTank;
    }

    public Double getMotohoursStop() {
        return motohoursStop;
    }

    public void setMotohoursStop(Double motohoursStop) {
        this.motohoursStop = motohoursStop;
    }

    public Double getMotohoursMove() {
        return motohoursMove;
    }

    public void setMotohoursMove(Double motohoursMove) {
        this.motohoursMove = motohoursMove;
    }
}
