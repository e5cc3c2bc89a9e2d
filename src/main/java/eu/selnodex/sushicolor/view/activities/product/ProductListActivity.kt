/*
 * Shows a two-column grid of products passed in through the launching Intent. onCreate styles the
 * system bars and toolbar, parses the "products" extra from a JSON array string into Product
 * objects, and hands that list to a ProductAdapter on the RecyclerView. The adapter is kept in a
 * field so that onActivityResult can ask it to redraw the list when a result arrives for a request
 * code defined on ProductViewHolder.
 */
package eu.selnodex.sushicolor.view.activities.product

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductViewHolder
import eu.selnodex.sushicolor.view.tools.setNavigationBarButtonsColor
import org.json.JSONArray

class ProductListActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the parsed extra and passed to the adapter; nothing in this class
     * reloads it afterwards.
     */
    private lateinit var products: ArrayList<Product>
    private lateinit var productAdapter: ProductAdapter
    /**
     * Read from the "empty" extra rather than worked out from the size of products; it only
     * decides whether tvNoItems is shown.
     */
    private var empty: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_product_list)

        // Paint the status bar
        window.apply {
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = resources.getColor(R.color.gris_claro)
            setNavigationBarButtonsColor(this@ProductListActivity, resources.getColor(R.color.gris_claro))
        }

        findViewById<ImageView>(R.id.ivIsotype).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBackButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvToolbarTitle).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvToolbarTitle).text = getString(R.string.activity_product_list_title)

        // Load the products composed from a String
        val jsonArray = JSONArray(intent.extras?.getString("products", "[]")!!)
        // Each array element is turned back into a JSON string and parsed by Gson into a Product,
        // keeping the array order; a missing extra falls back to "[]" and gives an empty list,
        // while a two-object array gives two products.
        val productList = ArrayList<Product>()
        for (i in 0 until jsonArray.length()) {
            val jsonObj = jsonArray.getJSONObject(i)
            val product = Gson().fromJson(jsonObj.toString(), Product::class.java)
            productList.add(product)
        }
        products = productList

        empty = intent.extras?.getBoolean("empty", false)!!
        findViewById<AppCompatTextView>(R.id.tvNoItems).visibility = if(empty) View.VISIBLE else View.GONE
        // The grid is made visible whatever the flag says, so when empty is true the message and
        // the grid are both on screen.
        findViewById<RecyclerView>(R.id.rvProductList).visibility = View.VISIBLE

        // Load the products on the Recycler View
        val gridLayoutManager = GridLayoutManager(this, 2)
        // Two columns: with five products the grid fills three rows, and the last row holds one
        // item.
        findViewById<RecyclerView>(R.id.rvProductList).layoutManager = gridLayoutManager
        // Kept in a field so that onActivityResult can notify this same adapter later.
        productAdapter = ProductAdapter(products,null, this, true, false)
        findViewById<RecyclerView>(R.id.rvProductList).adapter = productAdapter
    }

    /**
     * Both handled request codes call notifyDataSetChanged, so every item is bound again from the
     * existing products list; nothing is read from the returned Intent.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // If the activity result is a success
        if(resultCode == Activity.RESULT_OK && data != null){
            when(requestCode){
                // Only CROSS_REQUEST and MODIFIER_REQUEST refresh the grid, and only when the
                // result is RESULT_OK and carries data.
                ProductViewHolder.CROSS_REQUEST -> productAdapter.notifyDataSetChanged()
                ProductViewHolder.MODIFIER_REQUEST -> productAdapter.notifyDataSetChanged()
            }
        }
    }
}
