package com.dorlatec.iitgo.rdesktop;

/**
 * Describes a grid by its row and column counts and float sizes per index.
 */
interface GridBox {

    /**
     *
     * @return the number of rows in the grid
     */
    int getRows();

    /**
     *
     * @return the number of columns in the grid
     */
    int getCols();

    float getWidth(int i);

    float getHeight(int j);

}
