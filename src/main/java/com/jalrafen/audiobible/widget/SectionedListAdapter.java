/*
 * Flattens named sections into one list in which each section is a header row followed by its
 * items, for a ListView that also supports fast scrolling by section. addSection appends rows to
 * _items and records each header's position in _mapIndex; the SectionIndexer methods read that
 * map. getView picks a header or item layout from each row's type and reuses convert views that
 * carry a ViewHolder tag. Section names are cached on the first getSections call, so all sections
 * should be added before the list asks for them.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalrafen.audiobible.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionedListAdapter
    extends BaseAdapter
    implements SectionIndexer
{
///////////////////////////////////////////////////////////////////////
///  Nested Types
///////////////////////////////////////////////////////////////////////

    public static class ItemInfo
    {
        public long    id;
        public int     icon;
        public String  title;
        public String  subTitle;
        /**
         * Defaults to 0, which equals TYPE_HEADER; addSection sets TYPE_ITEM only for titled
         * items, so an item with a null title is handled as a header row (disabled, with the
         * header layout).
         */
        private int    type;

        public ItemInfo( String title, String subTitle, int icon, long id )
        {
            this.title = title;
            this.subTitle = subTitle;
            this.icon = icon;
            this.id = id;
        }
    }

    /**
     * Caches child view lookups per row. Header rows fill only titleView and divider, while item
     * rows fill the title, subtitle and image; fields a layout does not use stay null.
     */
    private static class ViewHolder
    {
        public View       divider;
        public ImageView  imageView;
        public TextView   titleView;
        public TextView   subTitleView;
    }

///////////////////////////////////////////////////////////////////////
///  Data Members
///////////////////////////////////////////////////////////////////////

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Logger _logger = LoggerFactory.getLogger( SectionedListAdapter.class );

    private final Context                _context;
    /**
     * Maps each section name to its header's position and keeps insertion order for getSections. A
     * repeated name overwrites the earlier position but keeps its original place in the key order.
     */
    private final LinkedHashMap<String, Integer> _mapIndex = new LinkedHashMap<>();
    private final ArrayList<ItemInfo>    _items         = new ArrayList<>();
    /**
     * Counts addSection calls, duplicates included; getView checks it to detect the single-section
     * case.
     */
    private int                          _sectionCount;
    private String[]                     _sectionNames;
    private boolean                      _useNavDrawerStyle;

///////////////////////////////////////////////////////////////////////
///  Constructor(s)
///////////////////////////////////////////////////////////////////////

    public SectionedListAdapter( Context context )
    {
        _context = context;
    }

///////////////////////////////////////////////////////////////////////
///  SectionIndexer Implementation
///////////////////////////////////////////////////////////////////////

    @Override
    public Object[] getSections()
    {
        // Built lazily once; sections added after this first call never appear in the returned
        // array.
        if( _sectionNames == null )
        {
            Set<String> sectionNames = _mapIndex.keySet();
            ArrayList<String> sectionList = new ArrayList<>( sectionNames );
            _sectionNames = new String[ sectionList.size() ];
            sectionList.toArray( _sectionNames );
        }

        return _sectionNames;
    }

    @Override
    public int getPositionForSection( int sectionIndex )
    {
        int result = 0;

        try
        {
            // If getSections has not run yet (array null) or the index is out of range, this
            // throws, and the catch logs the error and returns 0.
            String section = _sectionNames[ sectionIndex ];
            Integer intResult = _mapIndex.get( section );

            if( intResult != null )
            {
                result = intResult.intValue();
            }
        }
        catch( Exception ex )
        {
            _logger.error( String.format( Locale.getDefault(), "getPositionForSection() threw an exception: section index = %d, section name count = %d, map index size = %d", sectionIndex, ( _sectionNames == null ) ? -1 : _sectionNames.length, _mapIndex.size() ), ex );
        }

        return result;
    }

    @Override
    public int getSectionForPosition( int position )
    {
        // Every position reports section 0.
        return 0;
    }

///////////////////////////////////////////////////////////////////////
///  Public Methods
///////////////////////////////////////////////////////////////////////

    public void useNavDrawerStyle( boolean useNavDrawerStyle )
    {
        _useNavDrawerStyle = useNavDrawerStyle;
    }

    public void addSection( String sectionName, List<? extends ItemInfo> items )
    {
        ArrayList<ItemInfo> convertedItems = new ArrayList<>();

        for( ItemInfo item : items )
        {
            if( item.title != null )
            {
                // Sets the type on the caller's own object rather than on a copy.
                item.type = TYPE_ITEM;
            }

            convertedItems.add( item );
        }

        // Header first, then its index: the first section with three items puts the header at 0
        // and items at 1 to 3, and the next header lands at 4.
        _items.add( createHeaderInfo( sectionName ) );
        _mapIndex.put( sectionName, _items.size() - 1 );
        _items.addAll( convertedItems );
        ++_sectionCount;
    }

    private ItemInfo createHeaderInfo( String sectionName )
    {
        ItemInfo info = new ItemInfo( sectionName, null, -1, -1 );
        info.type = TYPE_HEADER;

        return info;
    }

///////////////////////////////////////////////////////////////////////
///  BaseAdapter Implementation
///////////////////////////////////////////////////////////////////////

    @Override
    public boolean isEnabled( int position )
    {
        // Header rows cannot be clicked or selected.
        return ( getItemViewType( position ) != TYPE_HEADER );
    }

    @Override
    public int getCount()
    {
        return _items.size();
    }

    @Override
    public Object getItem( int position )
    {
        return _items.get( position );
    }

    /**
     * Linear scan comparing the int argument with each row's long id; header rows carry id -1, so
     * an argument of -1 matches the first header.
     */
    public int getItemPosition( int id )
    {
        int position = -1;

        for( ItemInfo item : _items )
        {
            ++position;

            // Returns the first match; if no id matches, the result is -1.
            if( item.id == id )
            {
                return position;
            }
        }

        return -1;
    }

    @Override
    public long getItemId( int position )
    {
        return _items.get( position ).id;
    }

    @Override
    public int getItemViewType( int position )
    {
        return _items.get( position ).type;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        // With exactly one section, its header at row 0 is replaced by an empty View. That view's
        // id is not a row type, so createIfNecessary re-inflates it if it is later recycled.
        if( ( position == 0 ) && ( _sectionCount == 1 ) )
        {
            return new View( _context );
        }

        ItemInfo item = _items.get( position );
        convertView = createIfNecessary( convertView, parent, item.type );
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.titleView.setText( item.title );

        if( holder.subTitleView != null )
        {
            holder.subTitleView.setText( item.subTitle );
        }

        if( holder.imageView != null )
        {
            // Only positive values are treated as resource ids; headers are created with -1, and
            // items with 0 or less have their image hidden.
            if( item.icon > 0 )
            {
                holder.imageView.setImageResource( item.icon );
                holder.imageView.setVisibility( View.VISIBLE );
            }
            else
            {
                holder.imageView.setVisibility( View.GONE );
            }
        }

        if( item.type == TYPE_HEADER )
        {
            // Hides the divider on the top row so no line appears above the first header.
            holder.divider.setVisibility( ( position == 0 ) ? View.GONE : View.VISIBLE );
        }

        return convertView;
    }

    public void updateItemInfo( ItemInfo item, int position )
    {
        // Positions outside 0 to size-1 are ignored, with no change and no notification.
        if( ( position > -1 ) && ( position < _items.size() ) )
        {
            // The new item takes the replaced row's type, header or item.
            item.type = _items.get( position ).type;
            _items.remove( position );
            _items.add( position, item );

            notifyDataSetChanged();
        }
    }

///////////////////////////////////////////////////////////////////////
///  Private Methods
///////////////////////////////////////////////////////////////////////

    private View createIfNecessary( View convertView, ViewGroup parent, int itemType )
    {
        // The view id stores the row type set below, so a recycled view of the other type is
        // replaced rather than bound with the wrong holder.
        if( ( convertView == null ) || ( convertView.getId() != itemType ) )
        {
            convertView = View.inflate( _context, getLayoutId( itemType ), null );
            convertView.setId( itemType );
            convertView.setTag( createViewHolder( convertView, itemType ) );
        }

        return convertView;
    }

    private ViewHolder createViewHolder( View convertView, int itemType )
    {
        ViewHolder holder = new ViewHolder();

        if( itemType == TYPE_HEADER )
        {
            holder.titleView = convertView.findViewById( R.id.list_section_header_text_view );
            holder.divider = convertView.findViewById( R.id.list_section_header_divider );
        }
        else if( itemType == TYPE_ITEM )
        {
            holder.titleView = convertView.findViewById( R.id.list_item_text_view );
            holder.subTitleView = convertView.findViewById( R.id.list_item_sub_text_view );
            holder.imageView = convertView.findViewById( R.id.list_item_image_view );
        }

        return holder;
    }

    private int getLayoutId( int itemType )
    {
        // Nav drawer style changes only the item layout; headers always use list_section_header.
        return ( itemType == TYPE_HEADER ) ? R.layout.list_section_header :
               ( _useNavDrawerStyle ? R.layout.list_nav_drawer_item : R.layout.list_item );
    }
}
