package eu.selnodex.sushicolor.view.sushicolorcity.tools

import androidx.fragment.app.Fragment

/**
 * Start destination of the "exit" graph. It is never shown: selecting the exit tab leaves the
 * City shop instead (see setupWithNavController in this package).
 */
class ExitFragment : Fragment()
