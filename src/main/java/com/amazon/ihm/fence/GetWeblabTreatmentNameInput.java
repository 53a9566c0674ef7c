/*
 * Request wrapping one weblab name, stored without a null check and returned by its getter.
 */
package com.amazon.ihm.fence;

public class GetWeblabTreatmentNameInput
{
    private final String weblabName;

    public GetWeblabTreatmentNameInput(String weblabName)
    {
        this.weblabName = weblabName;
    }

    public String getWeblabName()
    {
        return weblabName;
    }
}
